/*
 * Maps a flow of SearchInput to a flow of their queries.
 */
package com.bririria.amethyst.commons.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchQueryMapFlow(
    private val upstream: Flow<SearchInput>,
) : Flow<SearchQuery> {
    override suspend fun collect(collector: FlowCollector<SearchQuery>) {
        // Each collect call collects upstream again through a new SearchQueryMapCollector.
        upstream.collect(SearchQueryMapCollector<SearchInput>(collector))
    }
}
