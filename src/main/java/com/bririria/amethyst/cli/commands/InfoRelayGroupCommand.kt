/*
 * Holds one DataDir so the info action can be called as a suspend function value.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [RelayGroupReadCommands.info].
 */
class InfoRelayGroupCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * Nothing is parsed or checked here; the callee's Int result is returned as is.
     */
    override suspend fun invoke(rest: Array<String>): Int = RelayGroupReadCommands.info(dataDir, rest)
}
