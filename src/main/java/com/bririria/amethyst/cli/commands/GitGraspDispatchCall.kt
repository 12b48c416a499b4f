/*
 * Forwards the argument array, with the held DataDir, to GitGraspCommands.dispatch and returns its
 * Int result unchanged.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class GitGraspDispatchCall(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend operator fun invoke(rest: Array<String>): Int = GitGraspCommands.dispatch(dataDir, rest)
}
