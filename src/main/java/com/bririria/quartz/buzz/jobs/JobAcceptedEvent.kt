/*
 * Models the event a worker publishes when it takes on a job. The read accessors pull the request
 * reference, channel and requester back out of the tag array. The companion build writes the same
 * values into a kind KIND template via eventTemplate, with the note as content.
 */
package com.bririria.quartz.buzz.jobs

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Layer 2: The DVM accepts the job. */
@Immutable
class JobAcceptedEvent(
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

    companion object {
        const val KIND = 43002

        // A null channelId or requester leaves that tag out. The initializer runs last, after the
        // standard tags are written.
        fun build(
            requestId: String,
            channelId: String? = null,
            requester: String? = null,
            note: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<JobAcceptedEvent>.() -> Unit = {},
        ) = eventTemplate(KIND, note, createdAt) {
            jobRequest(requestId)
            if (channelId != null) jobChannel(channelId)
            if (requester != null) jobParticipant(requester)
            initializer()
        }
    }
}
