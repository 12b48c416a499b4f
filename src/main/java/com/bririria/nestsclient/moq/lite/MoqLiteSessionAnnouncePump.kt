package com.bririria.nestsclient.moq.lite

import com.bririria.nestsclient.trace.NestsTrace
import com.bririria.nestsclient.trace.jsonStr
import com.bririria.nestsclient.transport.WebTransportBidiStream
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.CancellationException

/**
 * Receive loop over a long-lived Announce Stream bidi. Parses frames
 * out of the incoming byte stream and emits one [MoqLiteAnnounce] per
 * frame to the per-prefix shared flow.
 *
 * **Exit conditions:**
 *  - normal end of the incoming flow: logged at WARN and traced,
 *  - CancellationException: rethrown,
 *  - any other Throwable: logged at WARN and traced, then swallowed.
 */
internal suspend fun MoqLiteSession.announcePump(
    bidi: WebTransportBidiStream,
    updates: MutableSharedFlow<MoqLiteAnnounce>,
    prefix: String,
) {
    val buffer = MoqLiteFrameBuffer()
    var versionConsumed = false
    var emittedUpdates = 0
    var totalChunks = 0
    // Wrap the collection so both a normal end and a failure leave a log entry
    // and a trace event.
    val outcome =
        runCatching {
            // Frames can span chunk boundaries, so bytes accumulate in one buffer across chunks
            // and are parsed only once complete.
            bidi.incoming().collect { chunk ->
                totalChunks++
                buffer.append(chunk)
                if (!versionConsumed) {
                    // The version header must be read before any announce; if it is still
                    // incomplete, wait for the next chunk instead of parsing announces.
                    val header = buffer.tryReadVersion() ?: return@collect
                    if (header.version != ALPN_LITE_03) {
                        // Thrown inside runCatching, so it ends the pump through the logged
                        // "threw" path rather than escaping to the caller.
                        throw MoqLiteProtocolException(
                            "session: server selected unsupported moq-lite version 0x${header.version.toString(16)}; only 0x${ALPN_LITE_03.toString(16)} supported",
                        )
                    }
                    versionConsumed = true
                }
                while (true) {
                    // One chunk may carry several complete announces; drain them all, leaving any
                    // partial trailing frame in the buffer.
                    val update = buffer.tryReadAnnounce() ?: break
                    // emit suspends while the shared flow's buffer is full, which holds back
                    // reading further chunks.
                    updates.emit(update)
                    emittedUpdates++
                }
            }
        }
    val error = outcome.exceptionOrNull()
    // runCatching also catches cancellation, so it is separated out here and rethrown to keep
    // coroutine cancellation working.
    when (error) {
        null -> {
            Log.w(
                "NestRx",
                "session.announce(prefix='$prefix') bidi.incoming() ended naturally " +
                    "(chunks=$totalChunks, emits=$emittedUpdates)",
            )
            NestsTrace.emit("announce_bidi_ended_naturally") {
                "\"prefix\":${jsonStr(prefix)},\"chunks\":$totalChunks,\"emits\":$emittedUpdates"
            }
        }

        is CancellationException -> {
            // rethrow: normal coroutine cancellation
            throw error
        }

        else -> {
            Log.w(
                "NestRx",
                "announce(prefix='$prefix'): bidi.incoming() threw ${error::class.simpleName}: " +
                    "${error.message} (chunks=$totalChunks, emits=$emittedUpdates)",
            )
            NestsTrace.emit("announce_bidi_threw") {
                "\"prefix\":${jsonStr(prefix)},\"chunks\":$totalChunks,\"emits\":$emittedUpdates" +
                    ",\"error\":${jsonStr(error::class.simpleName ?: "?")}" +
                    ",\"message\":${jsonStr(error.message ?: "")}"
            }
        }
    }
}
