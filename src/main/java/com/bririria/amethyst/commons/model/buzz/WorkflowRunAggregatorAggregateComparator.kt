package com.bririria.amethyst.commons.model.buzz

/**
 * Orders workflow runs by most recently updated first.
 */
class WorkflowRunAggregatorAggregateComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped so larger updatedAt sorts first; non-WorkflowRun inputs throw
     * ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            (b as WorkflowRun).updatedAt,
            (a as WorkflowRun).updatedAt,
        )
}
