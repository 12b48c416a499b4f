/*
 * Serves incoming chunks from a channel and exposes state cells through getters that map the
 * `Long.MIN_VALUE` sentinel to null; this class writes only the stop-sending cell and only reads
 * the priority and reset cells.
 */
package com.bririria.nestsclient.transport

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Test [WebTransportReadStream] fed from a coroutine [Channel]; the state cells
 * use `Long.MIN_VALUE` as the "nothing recorded yet" sentinel.
 */
internal class FakeReadStream(
    private val read: Channel<ByteArray>,
    private val priorityCell: AtomicInteger? = null,
    private val resetCell: AtomicLong? = null,
    private val stopSendingCell: AtomicLong? = null,
) : WebTransportReadStream {
    /**
     * Completes once the channel is closed.
     */
    override fun incoming(): Flow<ByteArray> = read.receiveAsFlow()

    override suspend fun stopSending(errorCode: Long) {
        // Only the first code is kept; later calls leave it unchanged, and a null cell makes this
        // a no-op.
        stopSendingCell?.compareAndSet(Long.MIN_VALUE, errorCode)
    }

    /**
     * Returns the raw value, with no sentinel check.
     */
    val lastSetPriority: Int? get() = priorityCell?.get()
    val lastResetCode: Long? get() = resetCell?.get()?.takeIf { it != Long.MIN_VALUE }
    val lastStopSendingCode: Long? get() = stopSendingCell?.get()?.takeIf { it != Long.MIN_VALUE }
}
