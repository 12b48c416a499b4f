/*
 * Wraps the kind 30074 Podcasting 2.0 show metadata, with title and feed GUID in tags and the
 * description as content. It builds its template with an empty `d`, so each account has one
 * address for it.
 */
package com.bririria.quartz.nipXXPodcasting20.metadata

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Kind 30074: the Podcasting 2.0 show metadata of an account (one per account, `d` empty). */
class Podcasting20MetadataEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tagValue("title")

    /** The feed GUID. */
    fun guid() = tagValue("guid")

    fun description() = content

    companion object {
        const val KIND = 30074

        /**
         * Unlike PodcastMetadataEvent.build, guid is required and written on every template, and
         * no image tag is offered; initializer tags follow `d`, `title` and `guid`.
         */
        fun build(
            title: String,
            guid: String,
            description: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<Podcasting20MetadataEvent>.() -> Unit = {},
        ): EventTemplate<Podcasting20MetadataEvent> =
            eventTemplate(KIND, description, createdAt) {
                add(arrayOf("d", ""))
                add(arrayOf("title", title))
                add(arrayOf("guid", guid))
                initializer()
            }
    }
}
