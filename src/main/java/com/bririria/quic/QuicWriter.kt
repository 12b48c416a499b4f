package com.bririria.quic

import java.io.ByteArrayOutputStream

/** Appends QUIC wire values to a growing buffer. */
class QuicWriter {
    private val out = ByteArrayOutputStream()

    fun writeVarint(value: Long) = out.write(Varint.encode(value))

    fun writeBytes(bytes: ByteArray) = out.write(bytes)

    /** Big-endian, the raw 32 bits of [value]. */
    fun writeUint32(value: Int) {
        // OutputStream.write keeps only the low 8 bits. Example: 0x01020304 is written as 01 02 03
        // 04.
        for (shift in intArrayOf(24, 16, 8, 0)) out.write(value ushr shift)
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
