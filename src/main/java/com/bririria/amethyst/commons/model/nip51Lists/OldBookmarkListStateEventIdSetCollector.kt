/*
 * Wraps a downstream collector of id sets so that it accepts bookmark tag lists, converting each
 * list as it is emitted.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.quartz.nip51Lists.bookmarkList.tags.BookmarkIdTag
import com.bririria.quartz.nip51Lists.bookmarkList.tags.EventBookmark
import kotlinx.coroutines.flow.FlowCollector

class OldBookmarkListStateEventIdSetCollector(private val downstream: FlowCollector<Set<String>>) : FlowCollector<List<BookmarkIdTag>> {
    override suspend fun emit(value: List<BookmarkIdTag>) {
        // Only EventBookmark tags contribute ids; duplicates collapse, and a list without event
        // bookmarks sends an empty set.
        val set = value.mapNotNull { if (it is EventBookmark) it.eventId else null }.toSet()
        downstream.emit(set)
    }
}
