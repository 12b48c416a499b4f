package com.bririria.quic.connection

/**
 * Snapshot of the flow-control and bookkeeping counters of a QUIC
 * connection.
 *
 * The fields cluster into four sections:
 *  - Peer-advertised initial / current credits
 *  - Our own outbound bookkeeping (what's queued vs what's flying)
 *  - Stream-id allocation state
 *  - Underlying UDP socket stats
 */
data class QuicFlowControlSnapshot(
    val peerInitialMaxData: Long?,
    val peerInitialMaxStreamDataUni: Long?,
    val peerInitialMaxStreamDataBidiRemote: Long?,
    val peerInitialMaxStreamsUni: Long?,
    val peerInitialMaxStreamsBidi: Long?,
    val sendConnectionFlowCredit: Long,
    val sendConnectionFlowConsumed: Long,
    val peerMaxStreamsUniCurrent: Long,
    val peerMaxStreamsBidiCurrent: Long,
    val nextLocalUniIndex: Long,
    val nextLocalBidiIndex: Long,
    val totalEnqueuedNotSentBytes: Long,
    val streamsWithPendingBytes: Int,
    val totalStreamsTracked: Int,
    val advertisedMaxStreamsUni: Long,
    val advertisedMaxStreamsBidi: Long,
    val peerInitiatedUniCount: Long,
    val peerInitiatedBidiCount: Long,
    val udp: UdpSocketStats?,
)
