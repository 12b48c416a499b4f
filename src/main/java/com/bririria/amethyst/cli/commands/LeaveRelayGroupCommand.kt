/*
 * Holds one DataDir so leaving a group can be called as a suspend function value.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupCommands.leave].
 */
class LeaveRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The arguments and the Int result pass through without any change.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupCommands.leave(dataDir, rest)
}
