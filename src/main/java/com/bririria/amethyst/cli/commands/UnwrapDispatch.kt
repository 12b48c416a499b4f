/*
 * Wraps `GiftCommands.unwrap` as a suspend command handler bound to one fixed data directory.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

class UnwrapDispatch(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    override suspend fun invoke(rest: Array<String>): Int = GiftCommands.unwrap(dataDir, rest)
}
