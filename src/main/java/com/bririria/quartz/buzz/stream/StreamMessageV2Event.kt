/*
 * Models a kind 40002 channel message that takes part in search. Both search hooks expose only the
 * content, so tags such as mentions do not reach the index. build writes the channel tag, then the
 * mention tags from the list, then an optional broadcast flag, then the caller's initializer. The
 * three accessors parse those tags back from the event's tags.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip50Search.IndexableFieldVisitor
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.utils.TimeUtils

/**
 * Kind 40002: a channel message. The content is indexed for search.
 *
 * Mentions are pubkey hex strings; the message may be flagged as a broadcast.
 */
class StreamMessageV2Event(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    SearchableEvent {
    override fun indexableContent() = content

    /**
     * Hands the visitor the same single field that indexableContent returns.
     */
    override fun forEachIndexableField(visitor: IndexableFieldVisitor) {
        visitor.visit(content)
    }

    fun channel() = channel(tags)

    fun mentions() = mentions(tags)

    fun isBroadcast() = isBroadcast(tags)

    companion object {
        const val KIND = 40002

        fun build(
            channelId: String,
            content: String,
            mentions: List<String> = emptyList(),
            broadcast: Boolean = false,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<StreamMessageV2Event>.() -> Unit = {},
        ): EventTemplate<StreamMessageV2Event> =
            eventTemplate(KIND, content, createdAt) {
                channel(channelId)
                mentions(mentions)
                // A false flag writes no tag at all rather than a negative one.
                if (broadcast) broadcast()
                initializer()
            }
    }
}
