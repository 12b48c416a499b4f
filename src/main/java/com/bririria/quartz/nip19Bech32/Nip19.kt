/*
 * Encodes and decodes NIP-19 strings. npub, nsec and note are bech32 over 32 raw bytes. nprofile,
 * nevent and naddr carry TLV records, written by `tlv` and read by `parseTlv`. `decode` chooses
 * the entity from the human-readable part.
 */
package com.bririria.quartz.nip19Bech32

import com.bririria.quartz.utils.Hex
import java.io.ByteArrayOutputStream

/** NIP-19 entities: npub, nsec, note, nprofile, nevent, naddr. */
object Nip19 {
    sealed interface Entity

    data class NPub(val hex: String) : Entity

    data class NSec(val hex: String) : Entity

    data class Note(val hex: String) : Entity

    data class NProfile(val hex: String, val relays: List<String> = emptyList()) : Entity

    data class NEvent(val hex: String, val relays: List<String> = emptyList(), val author: String? = null, val kind: Int? = null) : Entity

    data class NAddr(val kind: Int, val author: String, val dTag: String, val relays: List<String> = emptyList()) : Entity

    fun npub(hex: String) = Bech32.encode("npub", Hex.decode(hex))

    fun nsec(hex: String) = Bech32.encode("nsec", Hex.decode(hex))

    fun note(hex: String) = Bech32.encode("note", Hex.decode(hex))

    /**
     * Writes type 0 for the public key, then one type 1 record per relay, in list order.
     */
    fun nprofile(hex: String, relays: List<String> = emptyList()) = Bech32.encode("nprofile", tlv { put(0, Hex.decode(hex)); relays.forEach { put(1, it.encodeToByteArray()) } })

    /**
     * Writes type 0 for the event id, type 1 per relay, type 2 for the author and type 3 for the
     * kind. The author and kind records are written only when given.
     */
    fun nevent(hex: String, relays: List<String> = emptyList(), author: String? = null, kind: Int? = null) =
        Bech32.encode(
            "nevent",
            tlv {
                put(0, Hex.decode(hex))
                relays.forEach { put(1, it.encodeToByteArray()) }
                author?.let { put(2, Hex.decode(it)) }
                kind?.let { put(3, int32(it)) }
            },
        )

    /**
     * Writes type 0 for the UTF-8 `d` tag, type 1 per relay, type 2 for the author and type 3 for
     * the kind as four big-endian bytes.
     */
    fun naddr(kind: Int, author: String, dTag: String, relays: List<String> = emptyList()) =
        Bech32.encode(
            "naddr",
            tlv {
                put(0, dTag.encodeToByteArray())
                relays.forEach { put(1, it.encodeToByteArray()) }
                put(2, Hex.decode(author))
                put(3, int32(kind))
            },
        )

    /** Decodes any of the entities, with or without a `nostr:` prefix; throws on a bad string. */
    fun decode(text: String): Entity {
        // Only the exact lower-case `nostr:` prefix is stripped.
        val (hrp, data) = Bech32.decode(text.removePrefix("nostr:"))
        // Required records, read through `one`, throw when absent. Optional records take their
        // first occurrence. Extra occurrences and unknown types are ignored.
        return when (hrp) {
            "npub" -> NPub(hex32(data))
            "nsec" -> NSec(hex32(data))
            "note" -> Note(hex32(data))
            "nprofile" -> parseTlv(data).let { NProfile(hex32(it.one(0)), it.strings(1)) }
            "nevent" -> parseTlv(data).let { t -> NEvent(hex32(t.one(0)), t.strings(1), t[2]?.first()?.let(::hex32), t[3]?.first()?.let(::uint32)) }
            "naddr" -> parseTlv(data).let { t -> NAddr(uint32(t.one(3)), hex32(t.one(2)), t.one(0).decodeToString(), t.strings(1)) }
            else -> throw IllegalArgumentException("unknown NIP-19 prefix '$hrp'")
        }
    }

    private fun hex32(b: ByteArray): String {
        require(b.size == 32) { "expected 32 bytes, got ${b.size}" }
        return Hex.encode(b)
    }

    /**
     * Writes big-endian order; for example, 30023 becomes `00 00 75 47`.
     */
    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /**
     * Reads four bytes big-endian. Values at or above 2^31 come back negative because the result
     * is an `Int`.
     */
    private fun uint32(b: ByteArray): Int {
        require(b.size == 4) { "kind must be 4 bytes" }
        return b.fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xff) }
    }

    class TlvWriter {
        val out = ByteArrayOutputStream()

        /**
         * `write(Int)` keeps only the low 8 bits, so the type and the length each take one byte.
         */
        fun put(type: Int, value: ByteArray) {
            out.write(type)
            out.write(value.size)
            out.write(value)
        }
    }

    /** TLV records of one-byte types and lengths, as NIP-19 (and pointers like it) carry them. */
    fun tlv(block: TlvWriter.() -> Unit) = TlvWriter().apply(block).out.toByteArray()

    /**
     * Keeps records in order and gathers repeated types into a list. For example, bytes `[0, 2, x,
     * y, 1, 1, z]` give `{0: [xy], 1: [z]}`. A single trailing byte is ignored, and a length that
     * runs past the end throws.
     */
    fun parseTlv(data: ByteArray): Map<Int, List<ByteArray>> {
        val out = LinkedHashMap<Int, MutableList<ByteArray>>()
        var i = 0
        while (i + 2 <= data.size) {
            val t = data[i].toInt() and 0xff
            val l = data[i + 1].toInt() and 0xff
            require(i + 2 + l <= data.size) { "truncated TLV" }
            out.getOrPut(t) { mutableListOf() }.add(data.copyOfRange(i + 2, i + 2 + l))
            i += 2 + l
        }
        return out
    }

    /**
     * Throws when the type is absent, and otherwise gives its first record.
     */
    private fun Map<Int, List<ByteArray>>.one(t: Int) = this[t]?.firstOrNull() ?: throw IllegalArgumentException("missing TLV $t")

    /**
     * An absent type gives an empty list.
     */
    private fun Map<Int, List<ByteArray>>.strings(t: Int) = this[t]?.map { it.decodeToString() } ?: emptyList()
}
