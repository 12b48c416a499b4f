/*
 * Comparator that sorts podcast episodes latest first.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nipF4Podcasts.episode.PodcastEpisodeEvent

/**
 * Orders podcast episodes newest first by `createdAt`.
 */
class PodcastCommandsListEpisodeComparator : Comparator<PodcastEpisodeEvent> {
    /**
     * The arguments are swapped, so when a has the larger createdAt the result is negative and a
     * sorts earlier; equal times give zero.
     */
    override fun compare(
        a: PodcastEpisodeEvent,
        b: PodcastEpisodeEvent,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
