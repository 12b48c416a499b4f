package com.bririria.quartz.concord.cord04Roles

/** A role's permission bits; on the wire a decimal string. */
data class ConcordPermissions(
    val bits: Long,
) {
    companion object {
        val NONE = ConcordPermissions(0L)

        /**
         * An unsigned parse keeps all 64 bits. Input that is not decimal digits gives null.
         */
        fun fromWireOrNull(wire: String): ConcordPermissions? = wire.toULongOrNull()?.let { ConcordPermissions(it.toLong()) }
    }
}
