/*
 * Binds one DataDir and passes each argument array, unchanged, to BuzzCommands.attest, returning
 * its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class AttestCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend operator fun invoke(rest: Array<String>): Int = BuzzCommands.attest(dataDir, rest)
}
