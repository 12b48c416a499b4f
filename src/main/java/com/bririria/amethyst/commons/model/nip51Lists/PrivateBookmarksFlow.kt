/*
 * Cold flow of private bookmark lists: each collect call starts its own collection of source and
 * sends every note state through PrivateBookmarksCollector.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.amethyst.commons.model.NoteState
import com.bririria.quartz.nip51Lists.bookmarkList.tags.BookmarkIdTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivateBookmarksFlow(
    private val source: Flow<NoteState>,
    private val state: BookmarkListState,
) : Flow<List<BookmarkIdTag>?> {
    override suspend fun collect(collector: FlowCollector<List<BookmarkIdTag>?>) {
        // FlowCollector is contravariant, so the nullable-list collector fits, and only non-null
        // lists reach it from here.
        source.collect(PrivateBookmarksCollector(collector, state))
    }
}
