package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * `doctor` dispatcher: forwards the remaining arguments to [BuzzAgentCommands.doctor].
 */
class DispatchDoctor(private val dataDir: DataDir) {
    /**
     * Returns the exit code from BuzzAgentCommands.doctor unchanged, so it can be passed straight
     * to the process exit.
     */
    suspend operator fun invoke(rest: Array<String>): Int = BuzzAgentCommands.doctor(dataDir, rest)
}
