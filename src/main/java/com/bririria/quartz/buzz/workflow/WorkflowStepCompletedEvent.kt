/*
 * Defines the kind 46003 event that marks a workflow run completed. build adds the channel tag and
 * then applies the caller's initializer, and channel() reads that tag back. WorkflowRun.fold maps
 * it to COMPLETED, a top-rank state that no later event replaces.
 */
package com.bririria.quartz.buzz.workflow

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Workflow run completed (Kind 46003). */
class WorkflowStepCompletedEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = tags.workflowChannel()

    companion object {
        const val KIND = 46003

        // As with the other workflow events, fold sees this one only if content is payload JSON
        // carrying a run id.
        fun build(
            channelId: String,
            content: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<WorkflowStepCompletedEvent>.() -> Unit = {},
        ): EventTemplate<WorkflowStepCompletedEvent> =
            eventTemplate(KIND, content, createdAt) {
                workflowChannel(channelId)
                initializer()
            }
    }
}
