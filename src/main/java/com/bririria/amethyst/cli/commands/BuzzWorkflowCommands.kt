/*
 * Runs workflows inside a group, with every run's state folded from the group's messages by
 * `WorkflowRun.fold`. `trigger` publishes a trigger event, and the trigger event's id later serves
 * as the run id. `run` plays the executor: it completes runs that were approved, then turns each
 * trigger that has no run yet into one by executing a command and publishing step events.
 * `approve` and `deny` answer runs waiting for approval. Every payload is encoded with
 * `WorkflowRun.encode` before it is sent.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.amethyst.cli.commands.BuzzCommands.memberGroup
import com.bririria.amethyst.commons.model.buzz.WorkflowRun
import com.bririria.amethyst.commons.model.buzz.WorkflowRunAggregatorByPriorityComparator
import com.bririria.amethyst.commons.model.buzz.WorkflowRunAggregatorByPriorityThenComparator
import com.bririria.amethyst.commons.model.buzz.WorkflowRunPayload
import com.bririria.amethyst.commons.model.buzz.WorkflowRunState
import com.bririria.quartz.buzz.workflow.WorkflowApprovalEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepCompletedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepFailedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepStartedEvent
import com.bririria.quartz.buzz.workflow.WorkflowTriggerEvent
import com.bririria.quartz.buzz.workflow.WorkflowTriggeredEvent

/** `amy buzz workflow …`: workflow runs, triggered and run inside a group. */
object BuzzWorkflowCommands {
    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int {
        val args = rest.drop(1).toTypedArray()
        return when (rest.firstOrNull()) {
            "list" -> BuzzWorkflowCommandsDispatchList(dataDir)(args)
            "show" -> BuzzWorkflowCommandsDispatchShow(dataDir)(args)
            "run" -> BuzzWorkflowCommandsDispatchRun(dataDir)(args)
            "trigger" -> BuzzWorkflowCommandsDispatchTrigger(dataDir)(args)
            "approve" -> BuzzWorkflowCommandsDispatchDecideTrue(dataDir)(args)
            "deny" -> BuzzWorkflowCommandsDispatchDecideFalse(dataDir)(args)
            else -> usage("buzz workflow needs one of: list|show|run|trigger|approve|deny")
        }
    }

    /**
     * Runs are recomputed from all group messages on each call.
     */
    private fun Context.runs(gid: String) = WorkflowRun.fold(marmot.messages(gid))

    /**
     * The same prefix rule as for jobs applies: the given id must start exactly one run id.
     */
    private fun Context.run(gid: String, id: String) = runs(gid).filter { it.runId.startsWith(id) }.singleOrNull() ?: fail("no single run '$id' in $gid")

    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos -> ctx.runs(ctx.memberGroup(pos)).sortedWith(WorkflowRunAggregatorByPriorityThenComparator<WorkflowRun>(WorkflowRunAggregatorByPriorityComparator<WorkflowRun>())) }

    suspend fun show(dataDir: DataDir, rest: Array<String>): Int = groupCommand(dataDir, rest) { ctx, pos -> ctx.run(ctx.memberGroup(pos), pos.need(1, "run-id")) }

    suspend fun trigger(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            val wf = pos.need(1, "workflow-id")
            // The optional third positional becomes the note, and it is null when absent.
            val ev = ctx.marmot.send(gid, WorkflowTriggerEvent.build(wf, WorkflowRun.encode(WorkflowRunPayload(workflow = wf, note = pos.getOrNull(2)))))
            mapOf("trigger_id" to ev.id, "workflow" to wf)
        }

    /** Completes approved runs, then runs each trigger of the workflow not yet run. */
    suspend fun run(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // `--exec` is required even when the call only ends up completing approved runs.
        val cmd = args.flag("--exec") ?: usage("--exec is required")
        val approval = args.bool("--approval")
        return groupCommand(dataDir, args) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            val wf = pos.need(1, "workflow-id")
            val runs = ctx.runs(gid)
            // Each step event is built from the group id and the encoded payload, then sent to the
            // group.
            suspend fun publish(p: WorkflowRunPayload, build: (String, String) -> com.bririria.quartz.nip01Core.signers.EventTemplate<*>) = ctx.marmot.send(gid, build(gid, WorkflowRun.encode(p)))
            val results = mutableListOf<Map<String, Any?>>()
            // Approved runs are completed without running the command again, since their output
            // was already produced before approval.
            runs.filter { it.workflow == wf && it.state == WorkflowRunState.APPROVED }.forEach { r ->
                publish(WorkflowRunPayload(run = r.runId, workflow = wf, note = r.note)) { c, s -> WorkflowStepCompletedEvent.build(c, s) }
                results += mapOf("run" to r.runId, "state" to WorkflowRunState.COMPLETED)
            }
            // A trigger is pending when no folded run carries its id. `runs` is the snapshot taken
            // above, so triggers that already have a run are skipped.
            val triggers = ctx.marmot.messages(gid).filterIsInstance<WorkflowTriggerEvent>().filter { it.workflowId() == wf && runs.none { r -> r.runId == it.id } }
            for (t in triggers) {
                // The trigger's note is fed to the command's stdin, or an empty string when the
                // trigger has none.
                val note = WorkflowRun.payload(t)?.note ?: ""
                val p = WorkflowRunPayload(run = t.id, workflow = wf, step = "exec")
                // Triggered and started events are published before the command runs; only the
                // triggered event carries the note.
                publish(p.copy(note = note)) { c, s -> WorkflowTriggeredEvent.build(c, s) }
                publish(p) { c, s -> WorkflowStepStartedEvent.build(c, s) }
                // Triggers are executed one after another, not in parallel.
                val r = execWithInput(cmd, note)
                val state =
                    when {
                        // The checks go in this order: a non-zero exit fails the run even with
                        // `--approval`, and its error is stderr or, when that is blank, "exit code
                        // N".
                        r.exitCode != 0 -> WorkflowRunState.FAILED.also { publish(p.copy(error = r.stderr.ifBlank { "exit code ${r.exitCode}" })) { c, s -> WorkflowStepFailedEvent.build(c, s) } }
                        // With `--approval` the stdout is carried as the note and the run waits,
                        // and a later `run` completes it once it has been approved.
                        approval -> WorkflowRunState.AWAITING_APPROVAL.also { publish(p.copy(note = r.stdout)) { c, s -> WorkflowApprovalEvent.build(c, WorkflowApprovalEvent.AWAITING, s) } }
                        else -> WorkflowRunState.COMPLETED.also { publish(p.copy(note = r.stdout)) { c, s -> WorkflowStepCompletedEvent.build(c, s) } }
                    }
                results += mapOf("run" to t.id, "state" to state)
            }
            results
        }
    }

    suspend fun decide(dataDir: DataDir, rest: Array<String>, approve: Boolean): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            val run = ctx.run(gid, pos.need(1, "run-id"))
            // Only a run that is awaiting approval can be approved or denied.
            if (run.state != WorkflowRunState.AWAITING_APPROVAL) fail("run ${run.runId} is ${run.state}, not awaiting approval")
            val status = if (approve) WorkflowApprovalEvent.APPROVED else WorkflowApprovalEvent.DENIED
            // The optional third positional is sent as the decision's note.
            ctx.marmot.send(gid, WorkflowApprovalEvent.build(gid, status, WorkflowRun.encode(WorkflowRunPayload(run = run.runId, workflow = run.workflow, note = pos.getOrNull(2)))))
            mapOf("run" to run.runId, "state" to if (approve) WorkflowRunState.APPROVED else WorkflowRunState.DENIED)
        }
}
