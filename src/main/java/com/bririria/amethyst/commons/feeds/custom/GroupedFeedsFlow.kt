package com.bririria.amethyst.commons.feeds.custom

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Buckets the current library flow into a single [GroupedFeeds]
 * snapshot on every emission:
 *
 * - [GroupedFeeds.pinned] = `library.filter { pinned }`, sorted
 * - [GroupedFeeds.library] = `library.filter { !pinned && source !is DVM }`
 * - [GroupedFeeds.dvm] = `library.filter { source is DVM }`
 *
 * Each subscriber to this flow installs a fresh `collect` on
 * [source].
 */
class GroupedFeedsFlow(
    private val source: Flow<ImmutableList<FeedDefinition>>,
) : Flow<GroupedFeeds> {
    override suspend fun collect(collector: FlowCollector<GroupedFeeds>) {
        source.collect { defs ->
            val pinned =
                defs
                    .filter { it.pinned }
                    .sortedWith(groupedFeedsComparator())
                    .toImmutableList()
            // Keeps the upstream order; only the pinned bucket is sorted.
            val library =
                defs
                    .filter {
                        // A pinned DVM feed lands in both pinned and dvm, since the dvm filter
                        // ignores pinned; only library excludes both.
                        !it.pinned && it.source !is FeedSource.DVM
                    }.toImmutableList()
            val dvm =
                defs
                    .filter { it.source is FeedSource.DVM }
                    .toImmutableList()
            // Emits once per upstream list, even when the buckets match the previous snapshot, and
            // suspends upstream until the collector takes it.
            collector.emit(GroupedFeeds(pinned, library, dvm))
        }
    }
}
