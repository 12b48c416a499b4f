package com.bririria.quic

/** QUIC variable-length integers (RFC 9000 §16): the top two bits of the first byte give the length. */
object Varint {
    /**
     * Two bits go to the length prefix, leaving 62 value bits in 8 bytes.
     */
    const val MAX_VALUE: Long = (1L shl 62) - 1

    data class Decoded(
        val value: Long,
        val bytesConsumed: Int,
    )

    fun encode(value: Long): ByteArray {
        require(value in 0..MAX_VALUE) { "varint out of range: $value" }
        val len = when {
            value < 64 -> 1
            value < 16384 -> 2
            value < 1073741824 -> 4
            else -> 8
        }
        /**
         * The prefix is log2 of the byte count, so 1, 2, 4 and 8 bytes map to 0, 1, 2 and 3.
         */
        val prefix = when (len) { 1 -> 0; 2 -> 1; 4 -> 2; else -> 3 }
        val out = ByteArray(len) { i -> (value ushr (8 * (len - 1 - i))).toByte() }
        /**
         * The length chosen above keeps value bits out of the top two, so masking only clears
         * them. Example: 300 becomes 41 2C.
         */
        out[0] = ((out[0].toInt() and 0x3f) or (prefix shl 6)).toByte()
        return out
    }

    /** Null when [bytes] ends before the varint at [offset] does. */
    fun decode(bytes: ByteArray, offset: Int): Decoded? {
        if (offset >= bytes.size) return null
        // The top two bits n give a length of 2^n bytes.
        val len = 1 shl ((bytes[offset].toInt() and 0xff) ushr 6)
        if (offset + len > bytes.size) return null
        var v = (bytes[offset].toLong() and 0x3f)
        for (i in 1 until len) v = (v shl 8) or (bytes[offset + i].toLong() and 0xff)
        return Decoded(v, len)
    }
}
