package com.bririria.quic.connection

/**
 * Raised when a server replies to our Initial with a Version
 * Negotiation packet.
 */
class QuicVersionNegotiationException(
    message: String,
) : RuntimeException(message)
