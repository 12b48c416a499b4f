/*
 * Turns workflow events into the latest state of each run. fold orders the events by the
 * aggregator comparator and then by kind. It decodes each event's JSON content into a
 * WorkflowRunPayload and maps the event type, plus an approval's status tag, to a
 * WorkflowRunState. That state is kept only if its rank beats the run's current one. payload and
 * encode share one Json setup, so what encode writes, payload reads.
 */
package com.bririria.amethyst.commons.model.buzz

import com.bririria.quartz.buzz.workflow.WorkflowApprovalEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepCompletedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepFailedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepStartedEvent
import com.bririria.quartz.buzz.workflow.WorkflowTriggeredEvent
import com.bririria.quartz.nip01Core.core.Event
import kotlinx.serialization.json.Json

/** A workflow run as folded from its events: where it stands and when that last changed. */
data class WorkflowRun(
    val runId: String,
    val workflow: String?,
    val state: WorkflowRunState,
    val updatedAt: Long,
    val note: String? = null,
    val error: String? = null,
) {
    companion object {
        /**
         * Higher numbers are later stages and equal ranks block each other: after FAILED (3) an
         * APPROVED (3) is dropped, and nothing moves a run out of rank 4.
         */
        private val rank =
            mapOf(
                WorkflowRunState.TRIGGERED to 0, WorkflowRunState.RUNNING to 1, WorkflowRunState.AWAITING_APPROVAL to 2, WorkflowRunState.FAILED to 3,
                WorkflowRunState.APPROVED to 3, WorkflowRunState.CANCELLED to 4, WorkflowRunState.DENIED to 4, WorkflowRunState.COMPLETED to 4,
            )
        /**
         * Unknown keys are ignored when decoding, and null fields are left out when encoding.
         */
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

        /**
         * Null when the content is not a valid payload, empty content included.
         */
        fun payload(e: Event): WorkflowRunPayload? = runCatching { json.decodeFromString(WorkflowRunPayload.serializer(), e.content) }.getOrNull()

        fun encode(p: WorkflowRunPayload) = json.encodeToString(WorkflowRunPayload.serializer(), p)

        /** Runs from the workflow events among [events], applied oldest first (in one second, in the order a run makes them). */
        fun fold(events: List<Event>): List<WorkflowRun> {
            val runs = LinkedHashMap<String, WorkflowRun>()
            for (e in events.sortedWith(WorkflowRunAggregatorFoldComparator<Event>().thenBy { (it as Event).kind })) {
                val p = payload(e) ?: continue
                // Payloads without a run id are skipped, as are events of other types and
                // approvals with any other status.
                val id = p.run ?: continue
                val prev = runs[id]
                val state =
                    when (e) {
                        is WorkflowTriggeredEvent -> WorkflowRunState.TRIGGERED
                        is WorkflowStepStartedEvent -> WorkflowRunState.RUNNING
                        is WorkflowStepFailedEvent -> WorkflowRunState.FAILED
                        is WorkflowStepCompletedEvent -> WorkflowRunState.COMPLETED
                        is WorkflowApprovalEvent ->
                            when (e.status()) {
                                WorkflowApprovalEvent.AWAITING -> WorkflowRunState.AWAITING_APPROVAL
                                WorkflowApprovalEvent.APPROVED -> WorkflowRunState.APPROVED
                                WorkflowApprovalEvent.DENIED -> WorkflowRunState.DENIED
                                else -> continue
                            }
                        else -> continue
                    }
                // Events of one second may come in any order, so a run only moves forward.
                if (prev != null && rank.getValue(state) <= rank.getValue(prev.state)) continue
                // workflow, note and error fall back to the previous values when this payload
                // lacks them, so once set they stay until a later payload replaces them; updatedAt
                // is the time of the event that last changed the state.
                runs[id] = WorkflowRun(id, p.workflow ?: prev?.workflow, state, e.createdAt, p.note ?: prev?.note, p.error ?: prev?.error)
            }
            return runs.values.toList()
        }
    }
}
