package com.bririria.nestsclient.transport

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Test [WebTransportBidiStream] driven by two coroutine [Channel]s and a set
 * of out-of-band state cells. Reads come from [read]; writes enqueue
 * onto [write]. Reset/stop-sending set the corresponding cell and close
 * the affected direction.
 */
internal class FakeBidiStream(
    private val write: Channel<ByteArray>,
    private val read: Channel<ByteArray>,
    /** Code recorded by [reset]. */
    private val myResetCell: AtomicLong? = null,
    /** Code recorded by [stopSending]. */
    private val myStopSendingCell: AtomicLong? = null,
    /** Code recorded for a RESET_STREAM sent by the peer. */
    private val peerResetCell: AtomicLong? = null,
    /** Code recorded for a STOP_SENDING sent by the peer. */
    private val peerStopSendingCell: AtomicLong? = null,
) : WebTransportBidiStream {
    override fun incoming(): Flow<ByteArray> = read.receiveAsFlow()

    override suspend fun write(chunk: ByteArray) {
        write.send(chunk)
    }

    override suspend fun finish() {
        write.close()
    }

    override suspend fun reset(errorCode: Long) {
        // First code wins; a later reset with another code does not overwrite the recorded one.
        myResetCell?.compareAndSet(Long.MIN_VALUE, errorCode)
        write.close()
    }

    override suspend fun stopSending(errorCode: Long) {
        // Closing the read channel ends incoming() for the local reader, mirroring that no more
        // data is wanted.
        myStopSendingCell?.compareAndSet(Long.MIN_VALUE, errorCode)
        read.close()
    }

    override fun setPriority(priority: Int) {
        // No-op for tests — there's no real mux to influence.
    }

    /**
     * Long.MIN_VALUE is the unset sentinel, so a real code equal to it would read back as null.
     */
    val lastResetCode: Long? get() = myResetCell?.get()?.takeIf { it != Long.MIN_VALUE }

    /**
     * The peer cells are only read here; whatever drives the test writes them from outside.
     */
    val lastPeerResetCode: Long? get() = peerResetCell?.get()?.takeIf { it != Long.MIN_VALUE }

    val lastStopSendingCode: Long? get() = myStopSendingCell?.get()?.takeIf { it != Long.MIN_VALUE }

    val lastPeerStopSendingCode: Long? get() = peerStopSendingCell?.get()?.takeIf { it != Long.MIN_VALUE }
}
