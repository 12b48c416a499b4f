package com.bririria.nestsclient.transport

import kotlinx.coroutines.flow.Flow

/**
 * A WebTransport Session: one connection carrying an HTTP/3 CONNECT to
 * the requested `:authority` `:path`.
 */
interface WebTransportSession {
    /** Whether the session is still open. */
    val isOpen: Boolean

    /**
     * The sub-protocol the server selected, or `null` if none.
     */
    val negotiatedSubProtocol: String?

    /** Open a fresh bidirectional stream. */
    suspend fun openBidiStream(): WebTransportBidiStream

    /**
     * Open a fresh unidirectional stream.
     */
    suspend fun openUniStream(bestEffort: Boolean = false): WebTransportWriteStream

    /** Flow of peer-initiated unidirectional streams. */
    fun incomingUniStreams(): Flow<WebTransportReadStream>

    /** Flow of peer-initiated bidirectional streams. */
    fun incomingBidiStreams(): Flow<WebTransportBidiStream>

    /**
     * Send a datagram.
     */
    suspend fun sendDatagram(payload: ByteArray): Boolean

    /** Flow of inbound WebTransport datagram payloads. */
    fun incomingDatagrams(): Flow<ByteArray>

    /** Close the session. */
    suspend fun close(code: Int = 0, reason: String = "")
}
