/*
 * Holds a serializable role whose fields all have defaults; permissions stay a string until
 * permissionBits parses them.
 */
package com.bririria.quartz.concord.cord04Roles

import kotlinx.serialization.Serializable

@Serializable
data class RoleEntity(
    val name: String = "",
    val position: Long = 0L,
    val permissions: String = "0",
    val scope: RoleScope? = null,
    val color: Long = 0L,
    val deleted: Boolean = false,
) {
    /**
     * A permissions string that fromWireOrNull rejects gives NONE instead of an error.
     */
    fun permissionBits(): ConcordPermissions = ConcordPermissions.fromWireOrNull(permissions) ?: ConcordPermissions.NONE
}
