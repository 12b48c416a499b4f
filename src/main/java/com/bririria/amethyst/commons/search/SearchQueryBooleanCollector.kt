/*
 * Turns each emitted string set into a boolean: true when the set has any element, false when
 * empty.
 */
package com.bririria.amethyst.commons.search

import kotlinx.coroutines.flow.FlowCollector

class SearchQueryBooleanCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        collector.emit(value.isNotEmpty())
    }
}
