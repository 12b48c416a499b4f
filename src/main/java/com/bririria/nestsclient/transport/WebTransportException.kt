package com.bririria.nestsclient.transport

/**
 * Umbrella exception for errors raised by the WebTransport layer.
 */
class WebTransportException(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    /**
     * Callers branch on kind rather than message text, so renaming a constant changes that
     * handling.
     */
    enum class Kind {
        HandshakeFailed,
        ConnectRejected,
        PeerClosed,
        NotImplemented,
    }
}
