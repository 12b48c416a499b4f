/*
 * Binds a data directory to PodcastCommands.list and exposes it as a suspend function from
 * arguments to an Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Routes the `list` subcommand to [PodcastCommands.list].
 */
internal class PodcastCommandsDispatchList(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend fun invoke(args: Array<String>): Int = PodcastCommands.list(dataDir, args)
}
