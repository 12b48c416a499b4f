package com.bririria.quic.webtransport

import com.bririria.quic.Varint
import com.bririria.quic.stream.QuicStream
import com.bririria.quic.stream.StreamId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Reads the stream-type prefix (unidirectional) or the signal value
 * (bidirectional) off [pending], extending it with bytes from
 * [chunkChannel] when needed, and dispatches the stream accordingly.
 */
internal suspend fun CoroutineScope.routeStream(
    stream: QuicStream,
    demux: WtPeerStreamDemux,
) {
    // This holds bytes read but not yet consumed by prefix parsing. It is handed on, so body bytes
    // that came in the same chunk as the prefix are kept.
    val pending = ArrayDeque<ByteArray>()
    val chunkChannel = Channel<ByteArray>(capacity = 64)
    val collector =
        launch {
            // Forwarding chunks into a bounded channel lets the prefix be read one chunk at a
            // time. When 64 chunks are waiting, send suspends.
            stream.incoming.collect { bytes -> chunkChannel.send(bytes) }
            // Closing the channel marks EOF, which makes moreBytes return false.
            chunkChannel.close()
        }
    try {
        // A unidirectional stream starts with a stream type; a bidirectional one starts with a
        // signal value.
        if (StreamId.isUnidirectional(stream.streamId)) {
            val typeValue =
                readVarintFromPending(pending, chunkChannel) ?: run {
                    // EOF before the type byte leaves nothing to route.
                    collector.cancel()
                    return
                }
            // 0, 2 and 3 are the HTTP/3 control, QPACK encoder and QPACK decoder types. 84 is
            // 0x54, the WebTransport unidirectional type.
            when (typeValue) {
                // Control stream
                0L -> demux.drainControlStream(pending, chunkChannel)
                2L -> demux.drainCriticalStream(chunkChannel, "QPACK encoder stream")
                3L -> demux.drainCriticalStream(chunkChannel, "QPACK decoder stream")
                // WebTransport stream: followed by the session id
                84L -> {
                    val sessionId = readVarintFromPending(pending, chunkChannel)
                    // The session id must equal the CONNECT stream id; for example, session id 4
                    // matches stream 4. A missing id or any other id discards the stream.
                    if (sessionId == null || sessionId != demux.expectedConnectStreamId) {
                        demux.drainBlackHole(chunkChannel)
                    } else {
                        // true marks a unidirectional stream; the bidirectional branch passes
                        // false.
                        demux.emitStripped(stream, pending, chunkChannel, true)
                    }
                }
                else -> demux.drainBlackHole(chunkChannel)
            }
        } else {
            // 65 is 0x41, the type written by encodeWtBidiStreamPrefix.
            val signal = readVarintFromPending(pending, chunkChannel)
            // Only WebTransport bidirectional streams (signal 65) are accepted
            if (signal == null || signal != 65L) {
                demux.drainBlackHole(chunkChannel)
                return
            }
            val sessionId = readVarintFromPending(pending, chunkChannel)
            // This is the same session check as the unidirectional branch: only the expected
            // CONNECT stream id is accepted.
            if (sessionId == null || sessionId != demux.expectedConnectStreamId) {
                demux.drainBlackHole(chunkChannel)
            } else {
                demux.emitStripped(stream, pending, chunkChannel, false)
            }
        }
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the caller's cancellation still propagates.
        throw ce
    } catch (e: Throwable) {
        // Any other failure stops forwarding, and the error is not rethrown.
        collector.cancel()
    }
}

/**
 * Read one more chunk from the stream channel into [pending].
 * Returns false on EOF.
 */
private suspend fun moreBytes(
    chunkChannel: Channel<ByteArray>,
    pending: ArrayDeque<ByteArray>,
): Boolean {
    // receiveCatching yields null once the channel is closed, so EOF returns false without
    // throwing.
    val chunk = chunkChannel.receiveCatching().getOrNull() ?: return false
    pending.addLast(chunk)
    return true
}

/**
 * Read a varint that may span chunks, operating on a deque
 * of byte arrays. Returns null on EOF.
 */
private suspend fun readVarintFromPending(
    pending: ArrayDeque<ByteArray>,
    chunkChannel: Channel<ByteArray>,
): Long? {
    while (true) {
        // Decoding restarts from offset 0 over all buffered bytes, so a varint split across chunks
        // is decoded once it is complete.
        val flat = flatten(pending)
        val res = Varint.decode(flat, 0)
        if (res != null) {
            // Only the varint's bytes are removed. Any bytes that follow stay in pending and are
            // handed on with the stream body.
            consumeFromPending(pending, res.bytesConsumed)
            return res.value
        }
        // Each pass pulls in one more chunk. A stream that ends inside a varint yields null.
        if (!moreBytes(chunkChannel, pending)) return null
    }
}
