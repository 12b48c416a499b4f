package com.bririria.amethyst.commons.feeds.custom

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projection of the grouped feeds onto the pinned feeds only.
 * Subscribes to the given [GroupedFeeds] flow and re-emits its
 * pinned list on every emission.
 */
class PinnedFeedsFlow(
    private val source: Flow<GroupedFeeds>,
) : Flow<ImmutableList<FeedDefinition>> {
    /**
     * Emits the pinned list unchanged, including an empty one.
     */
    override suspend fun collect(collector: FlowCollector<ImmutableList<FeedDefinition>>) {
        // Each collect starts a fresh collection of source, so two subscribers each rebuild the
        // grouping.
        source.collect { grouped ->
            collector.emit(grouped.pinned)
        }
    }
}
