/*
 * Wraps a kind 30055 podcast episode, reading its tags through AudioItemEvent, and builds its
 * template by passing this KIND to AudioItemEvent.template.
 */
package com.bririria.quartz.nipF4Podcasts.episode

import com.bririria.quartz.utils.TimeUtils

/** Kind 30055: a podcast episode; its `d` tag names it. */
class PodcastEpisodeEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : AudioItemEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 30055

        /**
         * With no duration, no `duration` tag is written; description defaults to empty content.
         */
        fun build(
            dTag: String,
            title: String,
            audio: String,
            duration: Long? = null,
            description: String = "",
            createdAt: Long = TimeUtils.now(),
        ) = template<PodcastEpisodeEvent>(KIND, dTag, title, audio, duration, description, createdAt)
    }
}
