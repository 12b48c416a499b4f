/*
 * Binds a DataDir so invoking with arguments forwards them to BuzzWorkflowCommands.show and
 * returns its exit code.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class BuzzWorkflowCommandsDispatchShow(private val dataDir: DataDir) {
    suspend operator fun invoke(rest: Array<String>): Int = BuzzWorkflowCommands.show(dataDir, rest)
}
