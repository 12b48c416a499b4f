/*
 * Binds one DataDir and passes each argument array to BuzzWorkflowCommands.dispatch; its result
 * must be Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class BuzzWorkflowDispatchCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend operator fun invoke(rest: Array<String>) = BuzzWorkflowCommands.dispatch(dataDir, rest)
}
