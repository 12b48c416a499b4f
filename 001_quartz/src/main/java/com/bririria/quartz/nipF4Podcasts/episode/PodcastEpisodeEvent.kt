package com.bririria.quartz.nipF4Podcasts.episode

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Kind 30055: a podcast episode; its `d` tag names it. */
class PodcastEpisodeEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tagValue("title")

    fun audio() = tagValue("audio")

    fun duration() = tagValue("duration")?.toLongOrNull()

    /** The description is the content. */
    fun description() = content

    companion object {
        const val KIND = 30055

        fun build(
            dTag: String,
            title: String,
            audio: String,
            duration: Long? = null,
            description: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<PodcastEpisodeEvent>.() -> Unit = {},
        ): EventTemplate<PodcastEpisodeEvent> =
            eventTemplate(KIND, description, createdAt) {
                add(arrayOf("d", dTag))
                add(arrayOf("title", title))
                add(arrayOf("audio", audio))
                duration?.let { add(arrayOf("duration", it.toString())) }
                initializer()
            }
    }
}
