package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// Suspend handler that forwards the remaining arguments to `GiftCommands.wrap`.
class WrapDispatch(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The data directory is passed along unchanged with every call.
     */
    override suspend fun invoke(rest: Array<String>): Int = GiftCommands.wrap(dataDir, rest)
}
