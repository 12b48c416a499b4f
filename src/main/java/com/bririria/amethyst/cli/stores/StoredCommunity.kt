/*
 * Holds one community's persisted state, with its current root and epoch and a list of held roots.
 * Every field defaults to empty or zero, so an instance can be built with no arguments.
 */
package com.bririria.amethyst.cli.stores

data class StoredCommunity(
    val name: String = "",
    val communityId: String = "",
    val owner: String = "",
    val ownerSalt: String = "",
    val root: String = "",
    val rootEpoch: Long = 0,
    val controlPk: String = "",
    val controlRoot: String = "",
    val generalChannelId: String = "",
    val relays: List<String> = emptyList(),
    val heldRoots: List<StoredHeldRoot> = emptyList(),
    val inviteRef: String = "",
)
