/*
 * Decodes and encodes Cashu tokens. decode dispatches on the six-character prefix: cashuA bodies
 * are JSON read into V3, while cashuB bodies go through the small Cbor reader and their maps are
 * turned into Proof values. encodeV3 writes the cashuA form for a single mint.
 */
package com.bririria.quartz.cashu

import com.bririria.quartz.utils.Hex
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Base64

/**
 * One proof; the cashuB path fills amount, keyset id as hex, secret and C, and never witness.
 */
@Serializable
data class Proof(
    val amount: Long,
    val id: String,
    val secret: String,
    val C: String,
    val witness: String? = null,
)

/** Cashu tokens: `cashuA` (base64url JSON, NUT-00 V3) and `cashuB` (base64url CBOR, V4). */
object CashuToken {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class V3Entry(val mint: String, val proofs: List<Proof>)

    @Serializable
    private data class V3(val token: List<V3Entry>)

    /** The token's mint and proofs; throws on anything else. */
    fun decode(token: String): Pair<String, List<Proof>> {
        /**
         * Padding is trimmed before the URL-safe Base64 decode; a token shorter than six
         * characters throws here.
         */
        val body = Base64.getUrlDecoder().decode(token.substring(6).trimEnd('='))
        /**
         * For cashuA the mint comes from the first entry while the proofs of all entries are
         * merged; an empty token list throws.
         */
        return when (token.take(6)) {
            "cashuA" -> json.decodeFromString(V3.serializer(), body.decodeToString()).token.let { t -> t.first().mint to t.flatMap { it.proofs } }
            "cashuB" -> {
                // cashuB keys: m is the mint, and t lists entries, each with i as keyset bytes and
                // p as proofs of a amount, s secret and c point bytes; a missing or mistyped key
                // throws through the casts.
                val m = Cbor(body).read() as Map<*, *>
                m["m"] as String to (m["t"] as List<*>).flatMap { e ->
                    val keyset = Hex.encode((e as Map<*, *>)["i"] as ByteArray)
                    (e["p"] as List<*>).map { p -> (p as Map<*, *>).let { Proof((it["a"] as Number).toLong(), keyset, it["s"] as String, Hex.encode(it["c"] as ByteArray)) } }
                }
            }
            else -> throw IllegalArgumentException("not a cashuA or cashuB token")
        }
    }

    /**
     * Unpadded URL-safe Base64 of V3 JSON with one entry; decode reads it back because the decoder
     * also accepts unpadded input.
     */
    fun encodeV3(mint: String, proofs: List<Proof>): String =
        "cashuA" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.encodeToString(V3.serializer(), V3(listOf(V3Entry(mint, proofs)))).encodeToByteArray())

    /** The subset of CBOR (RFC 8949) that V4 tokens use: integers, byte and text strings, arrays, maps, simple values. */
    private class Cbor(val b: ByteArray) {
        // Read position, advanced by every read and arg call.
        var i = 0

        // Small arguments sit in the header's low five bits; 24 to 27 mean 1, 2, 4 or 8 big-endian
        // bytes follow, e.g. 19 03 e8 is the unsigned integer 1000.
        private fun arg(info: Int): Long =
            when (info) {
                in 0..23 -> info.toLong()
                24, 25, 26, 27 -> (0 until (1 shl (info - 24))).fold(0L) { acc, _ -> (acc shl 8) or (b[i++].toLong() and 0xff) }
                else -> throw IllegalArgumentException("unsupported CBOR length")
            }

        fun read(): Any? {
            val head = b[i++].toInt() and 0xff
            val info = head and 31
            // Major types: 0 and 1 are integers, with type 1 decoding as -1 - n so 0x20 is -1; 2
            // is byte strings, 3 text, 4 arrays and 5 maps; 6 throws, and 7 gives false, true or
            // null.
            return when (head ushr 5) {
                0 -> arg(info)
                1 -> -1 - arg(info)
                2 -> arg(info).toInt().let { n -> b.copyOfRange(i, i + n).also { i += n } }
                3 -> arg(info).toInt().let { n -> b.copyOfRange(i, i + n).decodeToString().also { i += n } }
                4 -> List(arg(info).toInt()) { read() }
                // Keys and values are read in pairs; a repeated key keeps its last value.
                5 -> (0 until arg(info)).associate { read() to read() }
                7 -> when (info) { 20 -> false; 21 -> true; else -> null }
                else -> throw IllegalArgumentException("unsupported CBOR type")
            }
        }
    }
}
