/*
 * Represents a kind 40007 reminder in a channel. build tags the channel and one recipient, and the
 * caller's initializer may add more tags afterwards. recipients() reads the mentions back, so it
 * can also include any extra mentions that the initializer adds.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * Kind 40007: a reminder in a channel addressed to the mentioned recipient.
 */
class StreamReminderEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = channel(tags)

    fun recipients() = mentions(tags)

    /**
     * build writes no target message tag, so this finds one only when the initializer added it.
     */
    fun targetMessage() = targetMessage(tags)

    companion object {
        const val KIND = 40007

        fun build(
            channelId: String,
            recipientPubKey: String,
            content: String,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<StreamReminderEvent>.() -> Unit = {},
        ): EventTemplate<StreamReminderEvent> =
            eventTemplate(KIND, content, createdAt) {
                channel(channelId)
                mention(recipientPubKey)
                initializer()
            }
    }
}
