/*
 * Passes on only the query of each SearchInput to the wrapped collector; SearchQueryMapFlowTwo
 * builds one per collection.
 */
package com.bririria.amethyst.commons.search

import kotlinx.coroutines.flow.FlowCollector

class SearchQueryMapCollectorTwo<T>(
    private val collector: FlowCollector<SearchQuery>,
) : FlowCollector<SearchInput> {
    override suspend fun emit(value: SearchInput) {
        collector.emit(value.query)
    }
}
