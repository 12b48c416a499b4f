package com.bririria.quartz.nip01Core.store

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * Rejected is for events the store refuses to keep; Failed is for errors while writing one it
 * would keep.
 */
sealed interface InsertOutcome {
    data object Accepted : InsertOutcome

    data class Rejected(val reason: String) : InsertOutcome

    data class Failed(val reason: String) : InsertOutcome
}

/** Where a batched full-text reindex stands: pass [cursor] to the next call until [done]. */
data class ReindexProgress(
    val cursor: String?,
    val processedThisBatch: Int,
    val done: Boolean,
)

interface IEventStore {
    fun insert(event: Event): InsertOutcome

    /** Matching events, newest first, cut to the filter's limit. */
    fun query(filter: Filter): List<Event>

    fun delete(id: String): Boolean

    fun deleteExpiredEvents()

    /**
     * A null cursor starts from the beginning; each call handles at most [batch] events.
     */
    fun reindexFullTextSearch(cursor: String?, batch: Int): ReindexProgress
}
