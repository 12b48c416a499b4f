/*
 * Holds the tag reading and template building shared by the episode and trailer kinds, which pass
 * their own kind in through the constructor and to template.
 */
package com.bririria.quartz.nipF4Podcasts.episode

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/** An addressable audio item (episode or trailer): `d`, `title`, `audio` and `duration` tags; the description is the content. */
abstract class AudioItemEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    kind: Int,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, kind, tags, content, sig) {
    fun title() = tagValue("title")

    fun audio() = tagValue("audio")

    /**
     * Null when the `duration` tag is absent or not a whole number, for example "90.5" or "1:30".
     */
    fun duration() = tagValue("duration")?.toLongOrNull()

    fun description() = content

    companion object {
        fun <T : AudioItemEvent> template(kind: Int, dTag: String, title: String, audio: String, duration: Long?, description: String, createdAt: Long): EventTemplate<T> =
            eventTemplate(kind, description, createdAt) {
                add(arrayOf("d", dTag))
                add(arrayOf("title", title))
                add(arrayOf("audio", audio))
                // A null duration writes no `duration` tag, so duration() then reads null.
                duration?.let { add(arrayOf("duration", it.toString())) }
            }
    }
}
