/*
 * Represents a requester's cancellation of a job. The tags carry the request reference and an
 * optional channel, and the content holds the free-text reason. build writes those values into a
 * kind KIND template.
 */
package com.bririria.quartz.buzz.jobs

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Layer 2: The requester cancels a job. */
@Immutable
class JobCancelEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun jobRequest() = tags.jobRequest()

    fun channel() = tags.jobChannel()

    /**
     * build passes reason as the event content, so this returns whatever reason text was given
     * there.
     */
    fun reason() = content

    companion object {
        const val KIND = 43005

        fun build(
            requestId: String,
            reason: String = "",
            channelId: String? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<JobCancelEvent>.() -> Unit = {},
        ) = eventTemplate(KIND, reason, createdAt) {
            jobRequest(requestId)
            // Leaving channelId null omits the channel tag. The initializer runs last, so extra
            // tags come after the standard ones.
            if (channelId != null) jobChannel(channelId)
            initializer()
        }
    }
}
