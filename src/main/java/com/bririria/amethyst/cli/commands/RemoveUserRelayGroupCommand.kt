/*
 * Holds one DataDir so the removeUser moderation action can run as a suspend function of
 * arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupModerationCommands.removeUser].
 */
class RemoveUserRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * Nothing is checked here; the arguments pass through and the callee's Int is returned
     * directly.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupModerationCommands.removeUser(dataDir, rest)
}
