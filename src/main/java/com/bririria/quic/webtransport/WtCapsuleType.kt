package com.bririria.quic.webtransport

/**
 * draft-ietf-webtrans-http3: capsule type codepoints we recognise.
 *
 *   - WT_CLOSE_SESSION   0x2843
 *   - WT_DRAIN_SESSION   0x78AE
 */
internal object WtCapsuleType {
    /**
     * This value needs a two-byte varint on the wire, 68 43.
     */
    const val WT_CLOSE_SESSION: Long = 0x2843L

    // Signals that the session is draining.
    const val WT_DRAIN_SESSION: Long = 0x78AEL
}
