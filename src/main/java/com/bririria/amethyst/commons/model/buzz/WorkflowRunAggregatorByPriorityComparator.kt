package com.bririria.amethyst.commons.model.buzz

/**
 * Orders runs awaiting approval before all other runs.
 */
class WorkflowRunAggregatorByPriorityComparator<T> : Comparator<Any?> {
    /**
     * Since false sorts before true, comparing b before a puts AWAITING_APPROVAL runs first; all
     * other runs tie.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            (b as WorkflowRun).state == WorkflowRunState.AWAITING_APPROVAL,
            (a as WorkflowRun).state == WorkflowRunState.AWAITING_APPROVAL,
        )
}
