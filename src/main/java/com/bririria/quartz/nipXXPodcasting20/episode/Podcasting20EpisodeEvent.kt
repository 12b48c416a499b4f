/*
 * Wraps a kind 30075 Podcasting 2.0 episode, reusing AudioItemEvent to read `title`, `audio` and
 * `duration` and to build the template; it differs from PodcastEpisodeEvent only in KIND.
 */
package com.bririria.quartz.nipXXPodcasting20.episode

import com.bririria.quartz.nipF4Podcasts.episode.AudioItemEvent
import com.bririria.quartz.utils.TimeUtils

/** Kind 30075: a Podcasting 2.0 episode; its `d` tag names it. */
class Podcasting20EpisodeEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : AudioItemEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 30075

        /**
         * A null duration leaves out the `duration` tag.
         */
        fun build(
            dTag: String,
            title: String,
            audio: String,
            duration: Long? = null,
            description: String = "",
            createdAt: Long = TimeUtils.now(),
        ) = template<Podcasting20EpisodeEvent>(KIND, dTag, title, audio, duration, description, createdAt)
    }
}
