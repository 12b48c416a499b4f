package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [AwaitCommands.awaitEpoch] with the remaining arguments.
 */
class AwaitEpochCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The returned Int comes straight from AwaitCommands.awaitEpoch and is passed on unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = AwaitCommands.awaitEpoch(dataDir, rest)
}
