/*
 * Binds a DataDir so callers run BuzzWorkflowCommands.decide with just the arguments, always
 * passing false as its third argument.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class BuzzWorkflowCommandsDispatchDecideFalse(private val dataDir: DataDir) {
    suspend operator fun invoke(rest: Array<String>): Int = BuzzWorkflowCommands.decide(dataDir, rest, false)
}
