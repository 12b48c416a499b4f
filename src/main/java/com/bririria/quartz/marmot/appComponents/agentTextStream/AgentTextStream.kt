package com.bririria.quartz.marmot.appComponents.agentTextStream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

enum class PreviewStatus { STREAMING, FINISHED, ABORTED }

enum class RecordOutcome { Accepted, Duplicate, OutOfOrder, WrongStream }

/** One piece of an agent's text stream: [delta] at position [seq], and the status it leaves the stream in. */
@Serializable
data class AgentTextStreamRecordV1(
    val streamId: String,
    val seq: Long,
    val delta: String,
    val status: PreviewStatus = PreviewStatus.STREAMING,
) {
    fun encode(): String = Json.encodeToString(serializer(), this)

    companion object {
        fun decodeOrNull(text: String): AgentTextStreamRecordV1? = runCatching { Json.decodeFromString(serializer(), text) }.getOrNull()
    }
}

/**
 * Assembles one stream's text in sequence order. A record ahead of the next expected one is held
 * back (OutOfOrder) and applied once the gap is filled; a record already seen is a Duplicate.
 */
class AgentTextStreamSubscriber(
    val streamId: String,
) {
    private val text = StringBuilder()
    /**
     * Records ahead of next, keyed by seq, waiting for the gap to fill.
     */
    private val held = sortedMapOf<Long, AgentTextStreamRecordV1>()
    /**
     * The seq expected next; a stream starts at 0.
     */
    private var next = 0L

    var status = PreviewStatus.STREAMING
        private set

    fun text(): String = text.toString()

    fun accept(record: AgentTextStreamRecordV1): RecordOutcome {
        if (record.streamId != streamId) return RecordOutcome.WrongStream
        // Once the stream has finished or aborted, every record counts as Duplicate, even one with
        // a new seq.
        if (record.seq < next || record.seq in held || status != PreviewStatus.STREAMING) return RecordOutcome.Duplicate
        if (record.seq > next) {
            held[record.seq] = record
            return RecordOutcome.OutOfOrder
        }
        var r: AgentTextStreamRecordV1? = record
        // Applies the record, then each held successor in turn. It stops at the first gap or at a
        // record that ends the stream. Example: with next 0 and 1 and 2 held, seq 0 appends 0, 1,
        // 2 and leaves next at 3.
        while (r != null && status == PreviewStatus.STREAMING) {
            text.append(r.delta)
            status = r.status
            next = r.seq + 1
            r = held.remove(next)
        }
        return RecordOutcome.Accepted
    }
}
