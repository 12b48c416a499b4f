/*
 * Binds a data directory so metadata runs given only the remaining arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

class Podcast20CommandsDispatchMetadata(
    private val dataDir: DataDir,
) {
    suspend operator fun invoke(rest: Array<String>): Int = Podcast20Commands.metadata(dataDir, rest)
}
