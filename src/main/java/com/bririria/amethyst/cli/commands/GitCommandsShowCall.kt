/*
 * Forwards the argument array, with the held DataDir, to GitCommands.show and returns its Int
 * unchanged.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class GitCommandsShowCall(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend operator fun invoke(rest: Array<String>): Int = GitCommands.show(dataDir, rest)
}
