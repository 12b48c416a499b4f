/*
 * Maps a flow of SearchInput to a flow of their queries, like SearchQueryMapFlow.
 */
package com.bririria.amethyst.commons.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchQueryMapFlowTwo(
    private val upstream: Flow<SearchInput>,
) : Flow<SearchQuery> {
    override suspend fun collect(collector: FlowCollector<SearchQuery>) {
        // Each collect call collects upstream again through a new SearchQueryMapCollectorTwo.
        upstream.collect(SearchQueryMapCollectorTwo<SearchInput>(collector))
    }
}
