/*
 * Wraps the kind 30054 show metadata, with title and image read from tags and the description from
 * the content, and builds its template. build writes an empty `d`, then `title`, then `image` only
 * when one is given, and only after those the caller's initializer tags.
 */
package com.bririria.quartz.nipF4Podcasts.metadata

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Kind 30054: the show metadata of an account's podcast (one per account, `d` empty). */
class PodcastMetadataEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tagValue("title")

    fun image() = tagValue("image")

    fun description() = content

    companion object {
        const val KIND = 30054

        fun build(
            title: String,
            description: String = "",
            image: String? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<PodcastMetadataEvent>.() -> Unit = {},
        ): EventTemplate<PodcastMetadataEvent> =
            eventTemplate(KIND, description, createdAt) {
                // With `d` always empty, every metadata event one account builds for this kind
                // shares a single address.
                add(arrayOf("d", ""))
                add(arrayOf("title", title))
                image?.let { add(arrayOf("image", it)) }
                initializer()
            }
    }
}
