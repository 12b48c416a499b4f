package com.bririria.quartz.concord.cord04Roles

import kotlinx.serialization.Serializable

/** Channel fields. */
@Serializable
data class ChannelEntity(
    val name: String = "",
    val private: Boolean = false,
    val voice: Boolean = false,
    val deleted: Boolean = false,
)
