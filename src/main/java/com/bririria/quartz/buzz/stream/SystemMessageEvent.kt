/*
 * Carries a structured system notice for a channel by serialising a SystemMessagePayload into the
 * event content. build encodes the payload and payload() decodes it again. The channel id is the
 * only built-in tag.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * Kind 40099: a channel system event.
 * Content is a JSON-encoded [SystemMessagePayload]; [payload] returns null if it can't be decoded.
 */
class SystemMessageEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = channel(tags)

    /**
     * Decodes on every call without caching. runCatching turns any exception from malformed or
     * foreign content into null.
     */
    fun payload(): SystemMessagePayload? = runCatching { SystemMessagePayload.decodeFromJson(content) }.getOrNull()

    companion object {
        const val KIND = 40099

        // The payload is encoded once here into the content string, so later changes to the object
        // do not reach the template.
        fun build(
            channelId: String,
            payload: SystemMessagePayload,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<SystemMessageEvent>.() -> Unit = {},
        ): EventTemplate<SystemMessageEvent> =
            eventTemplate(KIND, payload.encodeToJson(), createdAt) {
                channel(channelId)
                initializer()
            }
    }
}
