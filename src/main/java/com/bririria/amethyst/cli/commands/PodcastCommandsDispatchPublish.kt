/*
 * Binds a data directory to PodcastCommands.publish and exposes it as a suspend function from
 * arguments to an Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Routes the `publish` subcommand to [PodcastCommands.publish].
 */
internal class PodcastCommandsDispatchPublish(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend fun invoke(args: Array<String>): Int = PodcastCommands.publish(dataDir, args)
}
