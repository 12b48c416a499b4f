/*
 * Tests group workflows: a triggers runs and b executes them with a shell command. The command's
 * output or error is written back to the run, optionally after waiting for approval. A second test
 * folds workflow events directly, with no CLI or relay.
 */
package com.bririria.amethyst.cli

import com.bririria.amethyst.commons.model.buzz.WorkflowRun
import com.bririria.amethyst.commons.model.buzz.WorkflowRunPayload
import com.bririria.amethyst.commons.model.buzz.WorkflowRunState
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkflowTest {
    @Test
    fun triggerRunApproveDeny() {
        val (a, b) = accounts(2)
        val gid = amyOk(a, "group", "create", "ops", "--member", b.npub)["group_id"].asText()
        amyOk(b, "await", "group", gid, "--timeout", "5")
        fun trigger(wf: String, note: String) = amyOk(a, "buzz", "workflow", "trigger", gid, wf, note)["trigger_id"].asText()
        fun show(run: String) = amyOk(a, "buzz", "workflow", "show", gid, run)

        val ok = trigger("build", "make it")
        // The note feeds the command's input and its output becomes the note, so make it comes
        // back upper-cased.
        amyOk(b, "buzz", "workflow", "run", gid, "build", "--exec", "tr a-z A-Z")
        assertEquals("COMPLETED", show(ok)["state"].asText())
        assertEquals("MAKE IT", show(ok)["note"].asText())

        val broken = trigger("build", "x")
        amyOk(b, "buzz", "workflow", "run", gid, "build", "--exec", "echo nope >&2; exit 1")
        assertEquals("FAILED", show(broken)["state"].asText())
        // The command's stderr becomes the run's error, and a failed run cannot be approved.
        assertEquals("nope\n", show(broken)["error"].asText())
        assertEquals(1, amyIn(a, "buzz", "workflow", "approve", gid, broken).first)

        val yes = trigger("deploy", "v1")
        val no = trigger("deploy", "v2")
        // With --approval, both pending deploy runs are held rather than executed.
        assertEquals(2, amyOk(b, "buzz", "workflow", "run", gid, "deploy", "--exec", "cat", "--approval").size())
        assertEquals(listOf("AWAITING_APPROVAL", "AWAITING_APPROVAL"), amyOk(a, "buzz", "workflow", "list", gid).take(2).map { it["state"].asText() })
        amyOk(a, "buzz", "workflow", "approve", gid, yes)
        amyOk(a, "buzz", "workflow", "deny", gid, no, "not today")
        // Only the approved run executes; the denied one keeps its state.
        amyOk(b, "buzz", "workflow", "run", gid, "deploy", "--exec", "cat")
        assertEquals("COMPLETED", show(yes)["state"].asText())
        assertEquals("DENIED", show(no)["state"].asText())
    }

    @Test
    fun eventsOfOneSecondFoldInRunOrder() {
        val s = NostrSignerInternal.generate()
        // All three events share created-at 1 and arrive in reverse kind order.
        val given = listOf(46004 to WorkflowRunPayload(run = "r", error = "x"), 46002 to WorkflowRunPayload(run = "r"), 46001 to WorkflowRunPayload(run = "r", note = "go"))
        val run = WorkflowRun.fold(given.map { (kind, p) -> s.sign(eventTemplate<Event>(kind, WorkflowRun.encode(p), 1)) }).single()
        // The fold still ends FAILED, keeping the note from kind 46001 and the error from kind
        // 46004.
        assertEquals(listOf(WorkflowRunState.FAILED, "go", "x"), listOf(run.state, run.note, run.error))
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
