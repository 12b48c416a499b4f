/*
 * Checks buzz jobs end to end: in one group, a and c request jobs from an agent, a cancels one,
 * and agent up then runs only a's jobs through a shell command. Output, state and error are read
 * back for each job.
 */
package com.bririria.amethyst.cli

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuzzJobTest {
    @Test
    fun agentRunsJobs() {
        val (a, agent, c) = accounts(3)
        val gid = amyOk(a, "group", "create", "work", "--member", agent.npub, "--member", c.npub)["group_id"].asText()
        amyOk(agent, "await", "group", gid, "--timeout", "5")
        fun request(who: Account, text: String) = amyOk(who, "buzz", "job", "request", gid, agent.npub, text)["job_id"].asText()
        fun state(id: String) = amyOk(a, "buzz", "job", "show", gid, id)

        val j1 = request(a, "hello")
        val j2 = request(a, "world")
        val cancelled = request(a, "never")
        val outsider = request(c, "not allowed")
        amyOk(a, "buzz", "job", "cancel", gid, cancelled, "changed my mind")
        // c did not request j1, so its cancel is expected to give 1.
        assertEquals(1, amyIn(c, "buzz", "job", "cancel", gid, j1).first)

        // agent up with neither --allow nor --exec is expected to give 2.
        assertEquals(2, amyIn(agent, "buzz", "agent", "up", "--group", gid).first)
        // Side by side, each job starts before the other ends.
        val up = amyOk(agent, "buzz", "agent", "up", "--group", gid, "--parallel", "2", "--allow", a.npub, "--exec", "date +%s%N; sleep 1; date +%s%N; tr a-z A-Z")
        assertEquals(setOf(j1, j2), up["handled"].map { it["job_id"].asText() }.toSet())
        val (t1, t2) = listOf(j1, j2).map { j -> state(j)["output"].asText().lines().take(2).map { it.toLong() } }
        // Each job started before the other ended, so --parallel 2 ran them at once.
        assertTrue(t1[0] < t2[1] && t2[0] < t1[1], "$t1 $t2")
        assertEquals("HELLO", state(j1)["output"].asText().lines()[2])
        assertEquals("completed", state(j2)["state"].asText())
        assertEquals("cancelled", state(cancelled)["state"].asText())
        // c is not in --allow, so its job stays pending.
        assertEquals("pending", state(outsider)["state"].asText())

        val bad = request(a, "boom")
        amyOk(agent, "buzz", "agent", "up", "--group", gid, "--allow", a.npub, "--exec", "echo broken >&2; exit 3")
        assertEquals("failed", state(bad)["state"].asText())
        // Exit code 3 marks the job failed, and stderr becomes its error.
        assertEquals("broken\n", state(bad)["error"].asText())
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
