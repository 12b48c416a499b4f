/*
 * Turns each NoteState from the source flow into the public bookmark tags that
 * OldBookmarkListState reads from its note.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.quartz.nip51Lists.bookmarkList.tags.BookmarkIdTag
import com.bririria.amethyst.commons.model.NoteState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OldBookmarkListStatePublicBookmarks(private val source: Flow<NoteState>, private val state: OldBookmarkListState) : Flow<List<BookmarkIdTag>> {
    override suspend fun collect(collector: FlowCollector<List<BookmarkIdTag>>) {
        // Each collect call collects the source anew, and every state waits until the downstream
        // emit returns.
        source.collect {
            collector.emit(state.publicBookmarks(it.note))
        }
    }
}
