/*
 * Wraps signed workflow-trigger events of kind 46020 and builds templates for them. Unlike the
 * step and triggered events, which carry a channel, this one is keyed by a workflow id stored
 * through workflowDTag and read back by workflowId().
 */
package com.bririria.quartz.buzz.workflow

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Workflow trigger (Kind 46020). */
@Immutable
class WorkflowTriggerEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun workflowId() = tags.workflowDTag()

    companion object {
        const val KIND = 46020

        // createdAt defaults to TimeUtils.now() at call time and content to empty, so build("wf")
        // alone gives a template whose only tag from this code is the workflow tag, plus whatever
        // initializer adds.
        fun build(
            workflowId: String,
            content: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<WorkflowTriggerEvent>.() -> Unit = {},
        ): EventTemplate<WorkflowTriggerEvent> =
            eventTemplate(KIND, content, createdAt) {
                workflowDTag(workflowId)
                initializer()
            }
    }
}
