/*
 * Reduces each list of bookmark tags to the set of bookmarked event ids and hands that set to a
 * downstream collector.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.quartz.nip51Lists.bookmarkList.tags.BookmarkIdTag
import com.bririria.quartz.nip51Lists.bookmarkList.tags.EventBookmark
import kotlinx.coroutines.flow.FlowCollector

class EventIdSetCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<BookmarkIdTag>> {
    override suspend fun emit(value: List<BookmarkIdTag>) {
        // Tags other than EventBookmark are dropped and repeated ids merge, so [EventBookmark a,
        // other tag, EventBookmark a] emits {a}.
        downstream.emit(value.mapNotNull { (it as? EventBookmark)?.eventId }.toSet())
    }
}
