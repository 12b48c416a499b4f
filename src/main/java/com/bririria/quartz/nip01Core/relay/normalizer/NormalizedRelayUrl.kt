/*
 * Holds a relay address in one canonical text form, so that the same relay typed differently
 * compares equal and works as a map key. `normalizeOrNull` rebuilds the address from its parsed
 * parts, and `normalize` throws instead of returning null.
 */
package com.bririria.quartz.nip01Core.relay.normalizer

import java.net.URI

/** A ws:// or wss:// relay address with a lower-case scheme and host and a path (at least `/`). */
data class NormalizedRelayUrl(
    val url: String,
) {
    /**
     * Prints the bare address in logs and string templates.
     */
    override fun toString() = url

    companion object {
        /**
         * User info and fragment are dropped. A parse error from `URI` is caught and gives null,
         * as does any scheme other than ws or wss.
         */
        fun normalizeOrNull(text: String): NormalizedRelayUrl? =
            runCatching {
                val uri = URI(text.trim())
                val scheme = uri.scheme?.lowercase()
                if (scheme != "ws" && scheme != "wss") return null
                // Null when `URI` finds no server-based host, as for `ws:/path`.
                val host = uri.host?.lowercase() ?: return null
                // An explicit port is kept even when it is the scheme's default, so an address
                // with `:443` and one without stay distinct.
                val port = if (uri.port == -1) "" else ":${uri.port}"
                // An empty path becomes `/`, so an address with and without a trailing slash
                // normalize alike.
                val path = uri.rawPath?.ifEmpty { "/" } ?: "/"
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                NormalizedRelayUrl("$scheme://$host$port$path$query")
            }.getOrNull()

        fun normalize(text: String) = normalizeOrNull(text) ?: throw IllegalArgumentException("not a ws:// or wss:// relay URL: $text")
    }
}
