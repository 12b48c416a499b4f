/*
 * Holds one DataDir so the putUser moderation action can run as a suspend function of arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupModerationCommands.putUser].
 */
class PutUserRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The rest array goes through as given, and the callee's Int result comes straight back.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupModerationCommands.putUser(dataDir, rest)
}
