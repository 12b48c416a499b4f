@file:JvmName("WtDatagramKt")

package com.bririria.quic.webtransport

import com.bririria.quic.QuicWriter

/**
 * Encode the wt-stream prefix sent at the start of a bidi stream
 * that belongs to a WebTransport session — draft-ietf-webtrans-http3:
 *
 * ```
 * WebTransport Stream {
 *   Stream Type (i) = 0x41,
 *   Session ID (i),
 *   WebTransport Stream Data (..),
 * }
 * ```
 *
 * [connectStreamId] is the client-initiated bidi stream id on which the
 * CONNECT was sent — a multiple of 4; it is written as is.
 * The application data follows the prefix on the same stream.
 */
fun encodeWtBidiStreamPrefix(connectStreamId: Long): ByteArray {
    // Rejects ids that are not client-initiated bidi streams, which alone can carry a CONNECT.
    require(connectStreamId % 4 == 0L)
    val w = QuicWriter()
    w.writeVarint(0x41L)
    // Example: CONNECT on stream 4 gives the prefix bytes 40 41 04, since 0x41 needs a two-byte
    // varint.
    w.writeVarint(connectStreamId)
    return w.toByteArray()
}

/**
 * Encode the wt-stream prefix sent at the start of a
 * unidirectional stream that belongs to a
 * WebTransport session — draft-ietf-webtrans-http3:
 *
 * ```
 * WebTransport Unidirectional Stream {
 *   Stream Type (i) = 0x54,
 *   Session ID (i),
 *   WebTransport Stream Data (..),
 * }
 * ```
 *
 * Mirror of [encodeWtBidiStreamPrefix] for the unidirectional case.
 */
fun encodeWtUniStreamPrefix(connectStreamId: Long): ByteArray {
    require(connectStreamId % 4 == 0L)
    val w = QuicWriter()
    w.writeVarint(0x54L)
    // Same session id as the bidi prefix; only the stream type differs.
    w.writeVarint(connectStreamId)
    return w.toByteArray()
}
