/*
 * Binds a DataDir so invoking with arguments forwards them to BuzzWorkflowCommands.run and returns
 * its exit code.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class BuzzWorkflowCommandsDispatchRun(private val dataDir: DataDir) {
    suspend operator fun invoke(rest: Array<String>): Int = BuzzWorkflowCommands.run(dataDir, rest)
}
