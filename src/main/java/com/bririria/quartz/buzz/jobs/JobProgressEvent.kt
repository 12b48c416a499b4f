/*
 * Holds an in-progress update for a job. The progress text goes into the content, while the
 * request reference, an optional channel and an optional status go into tags that the accessors
 * read back.
 */
package com.bririria.quartz.buzz.jobs

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Layer 2: The DVM sends progress updates. */
@Immutable
class JobProgressEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun jobRequest() = tags.jobRequest()

    fun channel() = tags.jobChannel()

    fun status() = tags.jobStatus()

    companion object {
        const val KIND = 43003

        // Unlike the accepted and error builders, this one writes no requester tag. A null
        // channelId or status leaves its tag out, and the initializer adds caller tags last.
        fun build(
            requestId: String,
            progress: String,
            channelId: String? = null,
            status: String? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<JobProgressEvent>.() -> Unit = {},
        ) = eventTemplate(KIND, progress, createdAt) {
            jobRequest(requestId)
            if (channelId != null) jobChannel(channelId)
            if (status != null) jobStatus(status)
            initializer()
        }
    }
}
