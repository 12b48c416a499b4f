/*
 * Orders mint recommendation events newest first by their createdAt value.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent

internal class CashuMintRecCommandsShowComparator : Comparator<MintRecommendationEvent> {
    override fun compare(
        a: MintRecommendationEvent,
        b: MintRecommendationEvent,
    ): Int = b.createdAt.compareTo(a.createdAt)
}
