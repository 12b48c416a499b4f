package com.bririria.nestsclient.transport

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel

/**
 * [WebTransportWriteStream] backed by a coroutine [Channel]. Frames sent via
 * [write] land on the channel in order.
 *
 * Closing: [finish] closes the channel without error. [reset] closes the
 * channel after recording a reset code in [resetCell] (defaulting to a
 * `Long.MIN_VALUE` sentinel for "no reset yet"). [stopSendingCell] records
 * the peer's STOP_SENDING code (`Long.MIN_VALUE` ⇒ none yet).
 */
internal class ChannelWriteStream(
    private val channel: Channel<ByteArray>,
    private val priorityCell: AtomicInteger? = null,
    private val resetCell: AtomicLong? = null,
    private val stopSendingCell: AtomicLong? = null,
) : WebTransportWriteStream {
    override suspend fun write(chunk: ByteArray) {
        channel.send(chunk)
    }

    override suspend fun finish() {
        channel.close()
    }

    override suspend fun reset(errorCode: Long) {
        // Only the first reset code is kept; later resets still close the channel but leave the
        // recorded code unchanged.
        resetCell?.compareAndSet(Long.MIN_VALUE, errorCode)
        channel.close()
    }

    /**
     * Priority is only stored for inspection; it does not reorder frames already queued on the
     * channel.
     */
    override fun setPriority(priority: Int) {
        priorityCell?.set(priority)
    }

    /**
     * The STOP_SENDING code the peer signalled via [stopSendingCell],
     * or null if none.
     */
    val peerStopSendingCode: Long?
        get() {
            // A null cell and an unset cell both read as null, so callers cannot tell "not
            // tracked" from "not signalled".
            val raw = stopSendingCell?.get() ?: return null
            return if (raw == Long.MIN_VALUE) null else raw
        }
}
