package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * `serve` dispatcher: forwards the remaining arguments to [BuzzAgentCommands.serve].
 */
class DispatchServe(private val dataDir: DataDir) {
    /**
     * Returns the exit code from BuzzAgentCommands.serve unchanged, so it can be passed straight
     * to the process exit.
     */
    suspend operator fun invoke(rest: Array<String>): Int = BuzzAgentCommands.serve(dataDir, rest)
}
