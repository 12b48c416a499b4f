/*
 * Exposes DebitCommands.pay as a suspend function of the remaining arguments, with the data
 * directory bound at construction.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal class DebitPayDispatch(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend fun invoke(rest: Array<String>): Int = DebitCommands.pay(dataDir, rest)
}
