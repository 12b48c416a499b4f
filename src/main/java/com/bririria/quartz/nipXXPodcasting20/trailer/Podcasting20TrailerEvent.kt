/*
 * Wraps a kind 30076 Podcasting 2.0 trailer through AudioItemEvent, with the same tags and build
 * arguments as the episode kinds; only KIND differs.
 */
package com.bririria.quartz.nipXXPodcasting20.trailer

import com.bririria.quartz.nipF4Podcasts.episode.AudioItemEvent
import com.bririria.quartz.utils.TimeUtils

/** Kind 30076: a Podcasting 2.0 trailer; its `d` tag names it. */
class Podcasting20TrailerEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : AudioItemEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 30076

        /**
         * A null duration writes no `duration` tag, and description goes into the content.
         */
        fun build(
            dTag: String,
            title: String,
            audio: String,
            duration: Long? = null,
            description: String = "",
            createdAt: Long = TimeUtils.now(),
        ) = template<Podcasting20TrailerEvent>(KIND, dTag, title, audio, duration, description, createdAt)
    }
}
