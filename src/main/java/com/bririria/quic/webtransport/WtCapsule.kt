package com.bririria.quic.webtransport

import com.bririria.quic.QuicWriter

/**
 * draft-ietf-webtrans-http3: encoding for WebTransport
 * capsule frames:
 *
 * ```
 * Capsule {
 *   Type (i),
 *   Length (i),
 *   Capsule Value (..) ...,
 * }
 * ```
 *
 * [encodeCloseSessionCapsule] produces a `WT_CLOSE_SESSION` body
 * (type 0x2843) carrying a 32-bit `Application Error Code` and a
 * UTF-8 reason.
 *
 * Wire example for `close(0, "done")`:
 *   68 43    — type 0x2843
 *   08       — length 8
 *   00 00 00 00 — Application Error Code (uint32 be)
 *   64 6f 6e 65 — UTF-8 "done"
 */

/**
 * Cap the close reason's UTF-8 byte length. The real attack ceiling
 * is Varint.MAX_VALUE (~4 EiB, 62-bit unsigned per RFC 9000 § 16);
 * no peer sends a real WT CLOSE_SESSION with a 4-EiB capsule value.
 * This defence-in-depth limit rejects absurd-but-realistic sizes
 * outright; 8 KiB comfortably exceeds any realistic application reason.
 */
const val MAX_WT_CLOSE_REASON_BYTES: Int = 8 * 1024

/**
 * Encode a single capsule frame: type varint, length varint,
 * then [body].
 */
fun encodeCapsule(
    type: Long,
    body: ByteArray,
): ByteArray {
    val w = QuicWriter()
    w.writeVarint(type)
    // The length covers only the body, not the type or length varints. Example: a 4-byte error
    // code plus "done" gives length 8.
    w.writeVarint(body.size.toLong())
    w.writeBytes(body)
    return w.toByteArray()
}

/**
 * Encode a `WT_CLOSE_SESSION` capsule carrying:
 *
 * - [errorCode] — Application Error Code.
 *   Encoded as a 32-bit big-endian uint.
 * - [reason] — UTF-8-encoded reason string. May be empty.
 *   Must not exceed 8 KiB when UTF-8-encoded;
 *   throws [IllegalArgumentException] otherwise.
 */
fun encodeCloseSessionCapsule(
    errorCode: Int = 0,
    reason: String = "",
): ByteArray {
    val reasonBytes = reason.encodeToByteArray()
    // The check runs on the encoded bytes, not the character count, because multi-byte characters
    // can exceed the limit with fewer characters.
    require(reasonBytes.size <= MAX_WT_CLOSE_REASON_BYTES) {
        "WT_CLOSE_SESSION reason exceeds $MAX_WT_CLOSE_REASON_BYTES bytes (${reasonBytes.size})"
    }
    val body = QuicWriter()
    // A negative Int is written as its raw bit pattern, so unsigned codes above 2^31 - 1 keep
    // their wire value.
    body.writeUint32(errorCode)
    body.writeBytes(reasonBytes)
    // The body is finished before framing because the length varint must precede it.
    return encodeCapsule(WtCapsuleType.WT_CLOSE_SESSION, body.toByteArray())
}
