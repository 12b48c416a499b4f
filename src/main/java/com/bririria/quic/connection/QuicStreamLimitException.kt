/*
 * Unchecked exception type that carries only a message, with no cause.
 */
package com.bririria.quic.connection

class QuicStreamLimitException(
    message: String,
) : RuntimeException(message)
