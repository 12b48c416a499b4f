/*
 * Passes the arguments to compareValues in reverse, so larger creation times sort earlier.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nipXXPodcasting20.episode.Podcasting20EpisodeEvent

/** Orders episodes newest first. */
class Podcast20CommandsListEpisodeComparator : Comparator<Podcasting20EpisodeEvent> {
    /**
     * With a at 100 and b at 200 the result is positive, so b comes first; equal times give zero.
     */
    override fun compare(
        a: Podcasting20EpisodeEvent,
        b: Podcasting20EpisodeEvent,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
