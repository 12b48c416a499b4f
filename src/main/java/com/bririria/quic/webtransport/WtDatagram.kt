package com.bririria.quic.webtransport

import com.bririria.quic.QuicWriter
import com.bririria.quic.Varint

/**
 * WebTransport HTTP datagram envelope (draft-ietf-webtrans-http3):
 *
 * ```
 * Datagram {
 *   Quarter Stream ID (i),
 *   HTTP/3 Datagram Payload (..),
 * }
 * ```
 *
 * The Quarter Stream ID encodes a session id divided by four: the
 * underlying HTTP/3 stream is a client-initiated bidirectional
 * stream, so the id is always a multiple of four. Dividing shortens
 * the varint encoding.
 *
 * The session this datagram belongs to is identified by the client-
 * initiated bidi stream id that the WT session was established on
 * (i.e. the same id as the H3 `CONNECT` request stream).
 */
internal object WtDatagram {
    /**
     * Maximum valid quarter-stream-id we accept.
     *
     * QUIC stream ids are 62-bit (RFC 9000 § 2.1), so the largest
     * plausible quarter-stream-id is just under `2^62 / 4 = 2^60`.
     * Decoding rejects anything above this so subsequent
     * `qsid * 4` multiplications cannot overflow signed Long.
     */
    const val MAX_VALID_QUARTER_ID: Long = 1_152_921_504_606_846_975L // 2^60 - 1

    /**
     * Encode a WebTransport datagram for the session whose
     * `CONNECT` request stream had id [connectStreamId]. The datagram
     * bytes in a QUIC DATAGRAM frame are the Quarter Stream ID
     * followed by the application payload directly. [connectStreamId]
     * must be a multiple of 4 (i.e. it must be a real
     * client-initiated bidi stream id): the wire body is
     * `varint(connectStreamId / 4) + payload`.
     */
    fun encode(
        connectStreamId: Long,
        payload: ByteArray,
    ): ByteArray {
        // Kotlin's % keeps the sign of the dividend, so a negative multiple of 4 also passes this
        // check.
        require(connectStreamId % 4 == 0L) {
            "WT session stream id must be a client-initiated bidi (id % 4 == 0): $connectStreamId"
        }
        // Exact division, since the check above rules out a remainder. Example: stream id 8 is
        // written as varint 2, one byte.
        val quarter = connectStreamId / 4
        val w = QuicWriter()
        w.writeVarint(quarter)
        w.writeBytes(payload)
        return w.toByteArray()
    }

    /**
     * Decode a WebTransport datagram body. Splits the leading quarter-
     * stream-id varint and returns it (multiplied back to session
     * stream id) plus the inner payload bytes. Returns null on
     * truncation / malformed varint, or if the quarter id is outside
     * `0..MAX_VALID_QUARTER_ID`.
     */
    fun decode(bytes: ByteArray): Decoded? {
        val r = Varint.decode(bytes, 0) ?: return null
        // Guards against a decoder result that claims more bytes than the buffer holds;
        // copyOfRange below would otherwise throw instead of returning null.
        if (r.bytesConsumed > bytes.size) return null
        // Reject IDs that would overflow signed Long when multiplied by 4.
        if (r.value < 0 || r.value > MAX_VALID_QUARTER_ID) return null
        // Safe from overflow because the range check above caps the value at 2^60 - 1, so times
        // four stays below 2^62. Example: quarter id 3 gives session stream id 12.
        val sessionId = r.value * 4
        // The payload is everything after the varint and may be empty when the datagram carries
        // only the quarter id.
        val payload = bytes.copyOfRange(r.bytesConsumed, bytes.size)
        return Decoded(sessionStreamId = sessionId, payload = payload)
    }

    /**
     * Decoded view of a WebTransport datagram. [sessionStreamId] is
     * the actual bidi client-initiated stream id (a multiple of 4),
     * not the raw quarter-value the wire carried.
     */
    data class Decoded(
        val sessionStreamId: Long,
        val payload: ByteArray,
    )
}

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
