/*
 * Maps each note state to the public bookmarks that the shared BookmarkListState reads from its
 * note, and passes that list downstream.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.amethyst.commons.model.NoteState
import com.bririria.quartz.nip51Lists.bookmarkList.tags.BookmarkIdTag
import kotlinx.coroutines.flow.FlowCollector

class PublicBookmarksCollector(
    private val downstream: FlowCollector<List<BookmarkIdTag>>,
    private val state: BookmarkListState,
) : FlowCollector<NoteState> {
    override suspend fun emit(value: NoteState) {
        // Each upstream value suspends here until downstream finishes handling it.
        downstream.emit(state.publicBookmarks(value.note))
    }
}
