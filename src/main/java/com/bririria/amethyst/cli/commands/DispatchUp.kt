package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * `up` dispatcher: forwards the remaining arguments to [BuzzAgentCommands.up].
 */
class DispatchUp(private val dataDir: DataDir) {
    /**
     * Returns the exit code from BuzzAgentCommands.up unchanged, so it can be passed straight to
     * the process exit.
     */
    suspend operator fun invoke(rest: Array<String>): Int = BuzzAgentCommands.up(dataDir, rest)
}
