/*
 * Holds one DataDir so group creation can be called as a suspend function of arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupCommands.create].
 */
class CreateRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The rest array goes through untouched, and the callee's Int comes straight back.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupCommands.create(dataDir, rest)
}
