/*
 * Scope of a role, used by RoleEntity; kind defaults to "server" and channelId is read from
 * channel_id.
 */
package com.bririria.quartz.concord.cord04Roles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoleScope(
    val kind: String = "server",
    @SerialName("channel_id") val channelId: String? = null,
)
