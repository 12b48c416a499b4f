/*
 * Checks live text streams inside a group: one member streams text while the other watches with
 * buzz stream watch. A second part sends records straight through MarmotQuicStream, with a
 * duplicate and a gap. The watcher must then apply each sequence number once and in order.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamRecordV1
import com.bririria.quartz.marmot.appComponents.agentTextStream.PreviewStatus
import com.bririria.quartz.marmot.appComponents.agentTextStream.transport.MarmotQuicStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.concurrent.thread

class StreamTest {
    @Test
    fun streamsWatchedByAnotherMember() {
        val (a, b) = accounts(2)
        val gid = amyOk(a, "group", "create", "s", "--member", b.npub)["group_id"].asText()
        amyOk(b, "await", "group", gid, "--timeout", "5")

        // The watcher thread writes this and it is read only after join, which makes the value
        // visible here.
        var live: com.fasterxml.jackson.databind.JsonNode? = null
        val watcher = thread { live = amyOk(b, "buzz", "stream", "watch", gid, "--timeout", "20") }
        // Gives the watcher time to start before the stream begins.
        Thread.sleep(1500)
        val id = amyOk(a, "buzz", "stream", "start", gid)["stream_id"].asText()
        amyOk(a, "buzz", "stream", "send", id, "Hello, ")
        amyOk(a, "buzz", "stream", "send", id, "world")
        amyOk(a, "buzz", "stream", "finish", id)
        watcher.join()
        assertEquals("Hello, world", live!!["text"].asText())
        assertEquals("FINISHED", live!!["status"].asText())
        // Sending on a finished stream exits 1.
        assertEquals(1, amyIn(a, "buzz", "stream", "send", id, "late").first)

        // Records sent twice and out of order are counted, and applied once in sequence order.
        runBlocking {
            Context.use(DataDir(a.dir)) { ctx ->
                ctx.marmot.syncAll()
                val s = MarmotQuicStream(ctx.marmot, gid)
                // Sends sequence numbers 0, 2, 1 and 1, and then the finishing record 3: five
                // records in all.
                listOf(0L to "a", 2L to "c", 1L to "b", 1L to "b").forEach { (seq, d) -> s.send(AgentTextStreamRecordV1("x", seq, d)) }
                s.send(AgentTextStreamRecordV1("x", 3, "", PreviewStatus.FINISHED))
            }
        }
        val got = amyOk(b, "buzz", "stream", "watch", gid, "x", "--timeout", "5")
        assertEquals("abc", got["text"].asText())
        // An outcome that never occurred may be absent, hence the default of 0.
        assertEquals(5, listOf("Accepted", "Duplicate", "OutOfOrder").sumOf { got["outcomes"][it]?.asInt() ?: 0 })
        assertTrue(got["outcomes"]["Duplicate"].asInt() >= 1)

        val ab = amyOk(a, "buzz", "stream", "start", gid)["stream_id"].asText()
        amyOk(a, "buzz", "stream", "send", ab, "partial")
        amyOk(a, "buzz", "stream", "finish", ab, "--abort")
        assertEquals("ABORTED", amyOk(b, "buzz", "stream", "watch", gid, ab, "--timeout", "5")["status"].asText())
        // Watching a stream id that was never started times out and exits 1.
        assertEquals(1, amyIn(b, "buzz", "stream", "watch", gid, "nothing", "--timeout", "1").first)
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
