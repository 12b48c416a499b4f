/*
 * Holds one DataDir so joining a group can be called as a suspend function value.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupCommands.join].
 */
class JoinRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * All argument handling happens in the callee; its Int is returned directly.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupCommands.join(dataDir, rest)
}
