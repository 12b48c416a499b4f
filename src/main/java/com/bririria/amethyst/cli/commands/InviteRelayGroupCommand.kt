/*
 * Holds one DataDir so inviting can run through the shared suspend argument-array signature.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupModerationCommands.invite].
 */
class InviteRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The rest array and the callee's Int result pass through unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupModerationCommands.invite(dataDir, rest)
}
