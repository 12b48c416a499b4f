/*
 * Represents a kind 40006 scheduled channel message whose text is the content and whose only
 * built-in tag is the channel id. build produces the template and channel() reads that tag back.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * Kind 40006: a scheduled message for a channel.
 */
class StreamMessageScheduledEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = channel(tags)

    companion object {
        const val KIND = 40006

        // The default createdAt is evaluated anew on each call that omits it, so templates built
        // separately get their own timestamps.
        fun build(
            channelId: String,
            content: String,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<StreamMessageScheduledEvent>.() -> Unit = {},
        ): EventTemplate<StreamMessageScheduledEvent> =
            eventTemplate(KIND, content, createdAt) {
                channel(channelId)
                initializer()
            }
    }
}
