/*
 * Binds a data directory to PodcastCommands.metadata and exposes it as a suspend function from
 * arguments to an Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Routes the `metadata` subcommand to [PodcastCommands.metadata].
 */
internal class PodcastCommandsDispatchMetadata(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend fun invoke(args: Array<String>): Int = PodcastCommands.metadata(dataDir, args)
}
