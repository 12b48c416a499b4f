package com.bririria.quic.webtransport

import kotlinx.coroutines.flow.Flow

/**
 * A WebTransport stream handed out by the session's accept / open
 * helpers. Bundles the [streamId], a directional [data] flow, and
 * the appropriate control lambdas.
 *
 * For incoming uni streams, [send] is null (peer-initiated uni
 * streams are receive-only).
 */
class StrippedWtStream(
    val streamId: Long,
    val isUnidirectional: Boolean,
    /** Inbound bytes. */
    val data: Flow<ByteArray>,
    /** Outbound bytes; null for peer-opened uni streams. */
    val send: (suspend (ByteArray) -> Unit)? = null,
    /** Signal end-of-stream from this side. */
    val finish: (suspend () -> Unit)? = null,
    /** Send RESET_STREAM with [code]. */
    val reset: (suspend (Long) -> Unit)? = null,
    /** Send STOP_SENDING with [code]; only meaningful for inbound bidi streams. */
    val stopSending: suspend (Long) -> Unit,
)
