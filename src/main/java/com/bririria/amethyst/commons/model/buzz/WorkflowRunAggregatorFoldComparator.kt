/*
 * Compares events by their creation timestamps, for use wherever a sort or fold needs events in
 * time order.
 */
package com.bririria.amethyst.commons.model.buzz

import com.bririria.quartz.nip01Core.core.Event

/**
 * Orders events from oldest to newest.
 */
class WorkflowRunAggregatorFoldComparator<T> : Comparator<Any?> {
    /**
     * Both arguments are cast to Event, so a null or any other type throws instead of comparing.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            (a as Event).createdAt,
            (b as Event).createdAt,
        )
}
