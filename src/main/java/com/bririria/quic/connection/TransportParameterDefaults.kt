package com.bririria.quic.connection

/** Default values for transport parameters. */
object TransportParameterDefaults {
    const val ACK_DELAY_EXPONENT = 3L

    /**
     * Milliseconds; used when the peer omits the parameter.
     */
    const val MAX_ACK_DELAY_MS = 25L

    /**
     * Minimum limit; at least two connection IDs must be accepted.
     */
    const val ACTIVE_CONNECTION_ID_LIMIT = 2L
}
