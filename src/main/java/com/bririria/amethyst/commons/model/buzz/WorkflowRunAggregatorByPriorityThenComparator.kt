package com.bririria.amethyst.commons.model.buzz

/**
 * Applies `previousComparator` first and breaks ties by putting the most
 * recently updated run first.
 */
class WorkflowRunAggregatorByPriorityThenComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Only a zero from previousComparator falls through to the recency tie-break, so its order
        // always wins.
        val proposed = previousComparator.compare(a, b)
        return if (proposed != 0) {
            proposed
        } else {
            // Swapped arguments make newer updatedAt come first, e.g. 200 before 100.
            compareValues((b as WorkflowRun).updatedAt, (a as WorkflowRun).updatedAt)
        }
    }
}
