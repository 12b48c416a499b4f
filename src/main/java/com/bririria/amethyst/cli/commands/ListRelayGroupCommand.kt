/*
 * Holds one DataDir so listing can be called as a suspend function of arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupReadCommands.list].
 */
class ListRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The arguments are not parsed or validated here; the callee's Int is returned unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupReadCommands.list(dataDir, rest)
}
