/*
 * Drives agent text streams inside a group. start opens a stream and records it in streams.json,
 * send and finish append records to an open stream, and watch follows one stream until it ends or
 * times out. streams.json maps each stream id to its group and the next sequence number. It is the
 * only state shared between separate runs, so send and finish work only in a data dir where start
 * ran. Every change rewrites the whole file.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.commands.BuzzCommands.memberGroup
import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamRecordV1
import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamSubscriber
import com.bririria.quartz.marmot.appComponents.agentTextStream.PreviewStatus
import com.bririria.quartz.marmot.appComponents.agentTextStream.transport.MarmotQuicStream
import com.bririria.quartz.utils.Hex
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.security.SecureRandom

/** `amy buzz stream start|send|finish|watch`: agent text streams inside a group. */
object StreamCommands {
    /** Thrown by the collector once the stream reaches a terminal status, to end the collection. */
    class StreamComplete : RuntimeException()

    /**
     * group is the id of the group the stream lives in, and seq is the sequence number the next
     * record will carry.
     */
    private data class Open(val group: String = "", val seq: Long = 0)

    /**
     * When readJson yields null, the map starts out empty.
     */
    private fun DataDir.streams(): MutableMap<String, Open> = readJson(file("streams.json"), object : TypeReference<MutableMap<String, Open>>() {}) ?: mutableMapOf()

    /** Sends the next record of an open stream, and moves its sequence on. */
    private suspend fun sendNext(dataDir: DataDir, rest: Array<String>, status: (Args) -> PreviewStatus, text: (List<String>) -> String): Int {
        val args = Args(rest)
        // The status is decided from the flags before command is called.
        val st = status(args)
        return command(dataDir, args) { ctx, pos ->
            val id = pos.need(0, "stream-id")
            val streams = dataDir.streams()
            val open = streams[id] ?: fail("no open stream $id here")
            ctx.marmot.syncAll()
            MarmotQuicStream(ctx.marmot, open.group).send(AgentTextStreamRecordV1(id, open.seq, text(pos), st))
            // A STREAMING record advances seq by one. FINISHED or ABORTED removes the entry, so
            // later sends to that id fail. For example, after start leaves seq at 1, two sends go
            // out as 1 and 2 and leave 3.
            if (st == PreviewStatus.STREAMING) streams[id] = open.copy(seq = open.seq + 1) else streams.remove(id)
            dataDir.writeJson(dataDir.file("streams.json"), streams)
            // The reported seq is the one just sent, not the next one.
            mapOf("stream_id" to id, "seq" to open.seq, "status" to st)
        }
    }

    suspend fun start(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            // Stream ids are 16 random bytes in hex, giving 32 characters.
            val id = Hex.encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
            // The opening record carries seq 0 and empty text, which is why the stored entry
            // starts at seq 1.
            MarmotQuicStream(ctx.marmot, gid).send(AgentTextStreamRecordV1(id, 0, ""))
            dataDir.writeJson(dataDir.file("streams.json"), dataDir.streams().also { it[id] = Open(gid, 1) })
            mapOf("stream_id" to id, "group_id" to gid)
        }

    suspend fun send(dataDir: DataDir, rest: Array<String>): Int = sendNext(dataDir, rest, { PreviewStatus.STREAMING }) { it.need(1, "text") }

    suspend fun finish(dataDir: DataDir, rest: Array<String>): Int = sendNext(dataDir, rest, { if (it.bool("--abort")) PreviewStatus.ABORTED else PreviewStatus.FINISHED }) { "" }

    suspend fun watch(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // --timeout is in seconds, defaults to 60, and is multiplied by 1000 for
        // withTimeoutOrNull.
        val timeout = args.long("--timeout") ?: 60
        return groupCommand(dataDir, args) { ctx, pos ->
            val stream = MarmotQuicStream(ctx.marmot, ctx.memberGroup(pos))
            val outcomes = mutableMapOf<String, Int>()
            var subscriber: AgentTextStreamSubscriber? = null
            val done =
                withTimeoutOrNull(timeout * 1000) {
                    // Without a second positional, the first incoming record picks the stream id,
                    // and waiting for that record also counts against the timeout.
                    val sub = AgentTextStreamSubscriber(pos.getOrNull(1) ?: stream.incoming().first().streamId).also { subscriber = it }
                    try {
                        collectIncoming(stream, sub, outcomes)
                    } catch (e: StreamComplete) {
                        // The stream reached FINISHED or ABORTED.
                    }
                    true
                }
            // A null result means the timeout fired, even if some text had already arrived.
            if (done == null) fail("timed out after ${timeout}s")
            // This is non-null here because the block assigns subscriber before it can return
            // true.
            val sub = subscriber!!
            mapOf("stream_id" to sub.streamId, "text" to sub.text(), "status" to sub.status, "outcomes" to outcomes)
        }
    }
}
