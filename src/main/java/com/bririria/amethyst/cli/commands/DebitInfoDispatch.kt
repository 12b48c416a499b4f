/*
 * Forwards the remaining arguments to DebitCommands.info and needs no data directory.
 */
package com.bririria.amethyst.cli.commands

internal class DebitInfoDispatch : suspend (Array<String>) -> Int {
    override suspend fun invoke(rest: Array<String>): Int = DebitCommands.info(rest)
}
