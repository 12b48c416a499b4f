/*
 * Sorts note events with SearchPipeline.rank, using the chosen order and the query text.
 */
package com.bririria.amethyst.commons.search

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

internal fun ImmutableList<Event>.sortedNoteResults(
    order: SearchSortOrder,
    query: SearchQuery,
): ImmutableList<Event> =
    SearchPipeline
        .rank(
            items = this,
            order = order,
            queryText = query.text,
            event = { it },
        ).toImmutableList()
