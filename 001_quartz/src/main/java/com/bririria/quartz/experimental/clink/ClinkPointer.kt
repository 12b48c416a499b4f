package com.bririria.quartz.experimental.clink

import com.bririria.quartz.nip19Bech32.Bech32
import com.bririria.quartz.utils.Hex
import java.io.ByteArrayOutputStream

/** An `ndebit` or `noffer` pointer: the service's pubkey, its relay, and the debit or offer id (bech32 TLV 0, 1, 2). */
data class ClinkPointer(
    val prefix: String,
    val pubkey: String,
    val relay: String,
    val id: String,
) {
    fun encode(): String {
        val out = ByteArrayOutputStream()
        listOf(Hex.decode(pubkey), relay.encodeToByteArray(), id.encodeToByteArray()).forEachIndexed { t, v ->
            out.write(t)
            out.write(v.size)
            out.write(v)
        }
        return Bech32.encode(prefix, out.toByteArray())
    }

    companion object {
        const val NDEBIT = "ndebit"
        const val NOFFER = "noffer"

        /** Throws on a bad string, another prefix, or a missing field. */
        fun decode(text: String, prefix: String): ClinkPointer {
            val (hrp, data) = Bech32.decode(text)
            require(hrp == prefix) { "not an $prefix: $text" }
            val tlv = HashMap<Int, ByteArray>()
            var i = 0
            while (i + 2 <= data.size) {
                val len = data[i + 1].toInt() and 0xff
                require(i + 2 + len <= data.size) { "truncated $prefix" }
                tlv.putIfAbsent(data[i].toInt() and 0xff, data.copyOfRange(i + 2, i + 2 + len))
                i += 2 + len
            }
            val pk = tlv[0]?.takeIf { it.size == 32 } ?: throw IllegalArgumentException("$prefix without a pubkey")
            return ClinkPointer(prefix, Hex.encode(pk), tlv[1]?.decodeToString() ?: throw IllegalArgumentException("$prefix without a relay"), tlv[2]?.decodeToString() ?: "")
        }
    }
}
