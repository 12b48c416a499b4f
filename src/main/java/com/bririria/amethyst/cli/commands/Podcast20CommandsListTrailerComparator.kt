/*
 * Passes the arguments to compareValues in reverse, so larger creation times sort earlier.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nipXXPodcasting20.trailer.Podcasting20TrailerEvent

/** Orders trailers newest first. */
class Podcast20CommandsListTrailerComparator : Comparator<Podcasting20TrailerEvent> {
    /**
     * With a at 100 and b at 200 the result is positive, so b comes first; equal times give zero.
     */
    override fun compare(
        a: Podcasting20TrailerEvent,
        b: Podcasting20TrailerEvent,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
