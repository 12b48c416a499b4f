/*
 * Converts bytes to and from hex, two digits per byte; encode writes lowercase, and isHex64
 * accepts only 64 lowercase hex digits.
 */
package com.bririria.quartz.utils

object Hex {
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length" }
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun isHex64(text: String) = text.length == 64 && text.all { it in '0'..'9' || it in 'a'..'f' }
}
