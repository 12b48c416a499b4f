/*
 * Describes the kind 40004 pin event. build assembles a template whose tags carry the channel id
 * and the pinned message id. The accessor methods read those same tags back from a received event,
 * parsing the tags array on each call.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * Kind 40004: marks an existing message as pinned in its channel.
 * The pinned message id is stored as the target message tag.
 */
class StreamMessagePinnedEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = channel(tags)

    fun pinnedMessage() = targetMessage(tags)

    companion object {
        const val KIND = 40004

        fun build(
            channelId: String,
            targetEventId: String,
            content: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<StreamMessagePinnedEvent>.() -> Unit = {},
        ): EventTemplate<StreamMessagePinnedEvent> =
            eventTemplate(KIND, content, createdAt) {
                channel(channelId)
                targetMessage(targetEventId)
                // Runs after the fixed tags, so any tags it appends come after the channel and
                // target tags.
                initializer()
            }
    }
}
