package com.bririria.quartz.experimental.clink

import com.bririria.quartz.nip19Bech32.Bech32
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.utils.Hex

/** An `ndebit` or `noffer` pointer: the service's pubkey, its relay, and the debit or offer id (bech32 TLV 0, 1, 2). */
data class ClinkPointer(
    val prefix: String,
    val pubkey: String,
    val relay: String,
    val id: String,
) {
    /**
     * TLV 0 holds the 32 raw pubkey bytes; 1 and 2 hold the relay and id as UTF-8.
     */
    fun encode(): String = Bech32.encode(prefix, Nip19.tlv { put(0, Hex.decode(pubkey)); put(1, relay.encodeToByteArray()); put(2, id.encodeToByteArray()) })

    companion object {
        const val NDEBIT = "ndebit"
        const val NOFFER = "noffer"

        /** Throws on a bad string, another prefix, or a missing field. */
        fun decode(text: String, prefix: String): ClinkPointer {
            val (hrp, data) = Bech32.decode(text)
            require(hrp == prefix) { "not an $prefix: $text" }
            // Only the first value of each TLV type is kept.
            val tlv = Nip19.parseTlv(data).mapValues { it.value.first() }
            // The pubkey must be exactly 32 bytes.
            val pk = tlv[0]?.takeIf { it.size == 32 } ?: throw IllegalArgumentException("$prefix without a pubkey")
            // The relay is required. A missing id decodes as an empty string.
            return ClinkPointer(prefix, Hex.encode(pk), tlv[1]?.decodeToString() ?: throw IllegalArgumentException("$prefix without a relay"), tlv[2]?.decodeToString() ?: "")
        }
    }
}
