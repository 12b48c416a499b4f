package com.bririria.nestsclient.transport

/**
 * Entry point — turns an `https://authority/path` URL into an open
 * [WebTransportSession].
 */
interface WebTransportFactory {
    /**
     * Dial the remote endpoint and complete the WebTransport handshake.
     *
     * @param authority `host:port` of the relay.
     * @param path      `:path` component of the HTTP/3 CONNECT.
     * @param bearerToken optional Authorization Bearer token.
     */
    suspend fun connect(
        authority: String,
        path: String,
        bearerToken: String? = null,
    ): WebTransportSession
}
