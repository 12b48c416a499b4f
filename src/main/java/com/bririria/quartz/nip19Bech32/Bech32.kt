/*
 * Encodes bytes as bech32 text and decodes it back. `encode` regroups the 8-bit bytes into 5-bit
 * values and appends a six-symbol checksum, which `polymod` computes over the expanded
 * human-readable part plus the data. `decode` checks case, separator, characters and checksum
 * before regrouping the values into bytes.
 */
package com.bririria.quartz.nip19Bech32

/** BIP-173 bech32, without the 90-character limit (NIP-19 strings are longer). */
object Bech32 {
    /**
     * A character's index in this string is the 5-bit value it stands for.
     */
    const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Folds each 5-bit value into a checksum state, one value at a time; `encode` and `decode`
     * both rely on it.
     */
    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    /**
     * Gives the high bits of each character, then a 0, then the low 5 bits of each character. For
     * "ab", that is `[3, 3, 0, 1, 2]`.
     */
    private fun hrpExpand(hrp: String) = IntArray(hrp.length * 2 + 1) { i ->
        when {
            i < hrp.length -> hrp[i].code ushr 5
            i == hrp.length -> 0
            else -> hrp[i - hrp.length - 1].code and 31
        }
    }

    /**
     * The six zero values stand in for the checksum while it is computed. The result is split into
     * six 5-bit groups, most significant first. For 32 bytes, that is 256 bits, which pad to 52
     * data characters.
     */
    fun encode(hrp: String, data: ByteArray): String {
        val five = convertBits(data, 8, 5, true)
        val values = hrpExpand(hrp) + five + IntArray(6)
        val mod = polymod(values) xor 1
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (five + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** Returns the human-readable part and the data bytes; throws on a bad string or checksum. */
    fun decode(text: String): Pair<String, ByteArray> {
        // Mixed case is rejected, and then the string is handled in lower case.
        require(text.lowercase() == text || text.uppercase() == text) { "mixed case" }
        val s = text.lowercase()
        val pos = s.lastIndexOf('1')
        // Requires a non-empty human-readable part and at least six characters after the
        // separator. `lastIndexOf` is used because the human-readable part may itself contain `1`.
        require(pos >= 1 && pos + 7 <= s.length) { "not a bech32 string" }
        val hrp = s.substring(0, pos)
        val values = s.substring(pos + 1).map { c -> CHARSET.indexOf(c).also { require(it >= 0) { "invalid character '$c'" } } }.toIntArray()
        require(polymod(hrpExpand(hrp) + values) == 1) { "bad checksum" }
        // Drops the six checksum values before regrouping, and regroups without padding.
        return hrp to convertBits(values.copyOfRange(0, values.size - 6), 5, 8, false).map { it.toByte() }.toByteArray()
    }

    fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean) = convertBits(data.map { it.toInt() and 0xff }.toIntArray(), from, to, pad)

    /**
     * Pushes each value into a bit accumulator and emits `to`-bit groups from the top. For one
     * byte 0xFF, 8 to 5 bits, this emits 31 and keeps 3 bits; padding then adds 28. Without
     * padding, the leftover bits must number fewer than `from` and be zero.
     */
    fun convertBits(data: IntArray, from: Int, to: Int, pad: Boolean): IntArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (v in data) {
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out.add((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            if (bits > 0) out.add((acc shl (to - bits)) and maxv)
        } else {
            require(bits < from && ((acc shl (to - bits)) and maxv) == 0) { "invalid padding" }
        }
        return out.toIntArray()
    }
}
