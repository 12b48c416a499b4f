/*
 * Carries a worker's failure report for a job. build stores the error text as content and writes
 * the request reference plus any given channel, requester and status tags. The accessors read
 * those values back, and error() returns the content unchanged.
 */
package com.bririria.quartz.buzz.jobs

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Layer 2: The DVM reports a failure. */
@Immutable
class JobErrorEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun jobRequest() = tags.jobRequest()

    fun channel() = tags.jobChannel()

    fun requester() = tags.jobParticipant()

    fun status() = tags.jobStatus()

    fun error() = content

    companion object {
        const val KIND = 43006

        /**
         * Unlike the optional tag values, error has no default. Each null among channelId,
         * requester and status omits that tag, and the initializer runs after all of them.
         */
        fun build(
            requestId: String,
            error: String,
            channelId: String? = null,
            requester: String? = null,
            status: String? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<JobErrorEvent>.() -> Unit = {},
        ) = eventTemplate(KIND, error, createdAt) {
            jobRequest(requestId)
            if (channelId != null) jobChannel(channelId)
            if (requester != null) jobParticipant(requester)
            if (status != null) jobStatus(status)
            initializer()
        }
    }
}
