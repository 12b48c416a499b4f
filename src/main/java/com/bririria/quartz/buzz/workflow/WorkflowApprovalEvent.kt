/*
 * Defines the kind 46010 event that WorkflowRun.fold reads for approvals. build adds the channel
 * tag and a status tag, then runs the caller's initializer, and status() reads the tag back. In
 * fold, only AWAITING, APPROVED and DENIED map to run states; any other status is skipped there.
 */
package com.bririria.quartz.buzz.workflow

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Workflow approval (Kind 46010): a run awaiting approval, or the decision on it, by its `status` tag. */
class WorkflowApprovalEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = tags.workflowChannel()

    fun status() = tagValue("status")

    companion object {
        const val KIND = 46010
        const val AWAITING = "awaiting"
        const val APPROVED = "approved"
        const val DENIED = "denied"

        // fold reads only events whose content decodes to a payload carrying a run id, and the
        // default empty content does not.
        fun build(
            channelId: String,
            status: String,
            content: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<WorkflowApprovalEvent>.() -> Unit = {},
        ): EventTemplate<WorkflowApprovalEvent> =
            eventTemplate(KIND, content, createdAt) {
                workflowChannel(channelId)
                // status is written as given; it is not checked against the constants.
                add(arrayOf("status", status))
                initializer()
            }
    }
}
