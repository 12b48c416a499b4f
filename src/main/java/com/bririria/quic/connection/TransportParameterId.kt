/*
 * Holds QUIC transport parameter identifiers as Long constants, the numeric keys that label each
 * parameter on the wire.
 */
package com.bririria.quic.connection

/** Transport parameter IDs. */
object TransportParameterId {
    /**
     * Identifiers 0x00 through 0x10 run without gaps.
     */
    const val ORIGINAL_DESTINATION_CONNECTION_ID = 0x00L
    const val MAX_IDLE_TIMEOUT = 0x01L
    const val STATELESS_RESET_TOKEN = 0x02L
    const val MAX_UDP_PAYLOAD_SIZE = 0x03L
    const val INITIAL_MAX_DATA = 0x04L
    const val INITIAL_MAX_STREAM_DATA_BIDI_LOCAL = 0x05L
    const val INITIAL_MAX_STREAM_DATA_BIDI_REMOTE = 0x06L
    const val INITIAL_MAX_STREAM_DATA_UNI = 0x07L
    const val INITIAL_MAX_STREAMS_BIDI = 0x08L
    const val INITIAL_MAX_STREAMS_UNI = 0x09L
    const val ACK_DELAY_EXPONENT = 0x0aL
    const val MAX_ACK_DELAY = 0x0bL
    const val DISABLE_ACTIVE_MIGRATION = 0x0cL
    const val PREFERRED_ADDRESS = 0x0dL
    const val ACTIVE_CONNECTION_ID_LIMIT = 0x0eL
    const val INITIAL_SOURCE_CONNECTION_ID = 0x0fL
    const val RETRY_SOURCE_CONNECTION_ID = 0x10L
    /**
     * This id stands apart at 0x20, so 0x11 through 0x1f are not assigned here.
     */
    const val MAX_DATAGRAM_FRAME_SIZE = 0x20L
}
