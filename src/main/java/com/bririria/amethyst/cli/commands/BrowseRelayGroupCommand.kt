/*
 * Holds one DataDir so the browse action can be called as a suspend function of arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupReadCommands.browse].
 */
class BrowseRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The arguments and the Int result pass through unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupReadCommands.browse(dataDir, rest)
}
