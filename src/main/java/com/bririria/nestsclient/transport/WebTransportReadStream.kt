package com.bririria.nestsclient.transport

import kotlinx.coroutines.flow.Flow

/**
 * Read side of a peer-initiated uni or bidi stream.
 */
interface WebTransportReadStream {
    /** Flow of inbound byte chunks. */
    fun incoming(): Flow<ByteArray>

    /** Ask the peer to stop sending. */
    suspend fun stopSending(errorCode: Long)
}
