package com.bririria.quic.connection

/**
 * Lightweight snapshot of UDP socket counters, carried as a nullable
 * part of [QuicFlowControlSnapshot].
 */
data class UdpSocketStats(
    val receivedDatagrams: Long,
    val receivedBytes: Long,
    val receiveBufferSizeBytes: Int,
)
