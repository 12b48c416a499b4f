/*
 * Wraps signed workflow-triggered events of kind 46001 and builds unsigned templates for them;
 * build writes the channel id with workflowChannel before the caller's initializer, and channel()
 * reads it back with the matching helper.
 */
package com.bririria.quartz.buzz.workflow

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Workflow triggered (Kind 46001). */
@Immutable
class WorkflowTriggeredEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun channel() = tags.workflowChannel()

    companion object {
        // Passed to the superclass constructor for every instance, so an object of this class
        // carries kind 46001 whatever the other constructor arguments are.
        const val KIND = 46001

        fun build(
            channelId: String,
            content: String = "",
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<WorkflowTriggeredEvent>.() -> Unit = {},
        ): EventTemplate<WorkflowTriggeredEvent> =
            eventTemplate(KIND, content, createdAt) {
                workflowChannel(channelId)
                initializer()
            }
    }
}
