/*
 * Wraps a kind 38000 event that recommends a cashu mint, with the mint URL read from the `u` tag
 * and the comment from the content, and builds the unsigned template for one. build writes `k`,
 * `d` and `u` first and then runs the caller's initializer, so any extra tags come after those
 * three.
 */
package com.bririria.quartz.nip87Ecash.recommendation

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Kind 38000 (NIP-87): a recommendation of a cashu mint (`k` 38172); `d` and `u` carry the mint URL. */
class MintRecommendationEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun mintUrl() = tagValue("u")

    fun comment() = content

    companion object {
        const val KIND = 38000
        const val CASHU_MINT_KIND = "38172"

        fun build(
            mintUrl: String,
            comment: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<MintRecommendationEvent>.() -> Unit = {},
        ): EventTemplate<MintRecommendationEvent> =
            eventTemplate(KIND, comment, createdAt) {
                add(arrayOf("k", CASHU_MINT_KIND))
                // The `d` value is the mint URL, so each mint gets its own address per author.
                add(arrayOf("d", mintUrl))
                add(arrayOf("u", mintUrl, "cashu"))
                initializer()
            }
    }
}
