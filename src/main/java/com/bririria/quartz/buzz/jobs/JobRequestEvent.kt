/*
 * Starts the job flow: the request text is the event content, and optional channel and target tags
 * say where and to whom it goes. The other job events point back to a request through their
 * jobRequest tag, which this builder does not add itself.
 */
package com.bririria.quartz.buzz.jobs

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * DVM Job Protocol — Layer 2
 *
 * A job assignment request sent to a DVM, optionally within a channel.
 */
@Immutable
class JobRequestEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The job request content. */
    fun request() = content

    fun channel() = tags.jobChannel()

    /**
     * The target is stored with the same participant tag that the response events use for the
     * requester, so both are read back through jobParticipant.
     */
    fun target() = tags.jobParticipant()

    companion object {
        const val KIND = 43001

        fun build(
            request: String,
            channelId: String? = null,
            targetAgent: String? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<JobRequestEvent>.() -> Unit = {},
        ) = eventTemplate(KIND, request, createdAt) {
            if (channelId != null) jobChannel(channelId)
            if (targetAgent != null) jobParticipant(targetAgent)
            initializer()
        }
    }
}
