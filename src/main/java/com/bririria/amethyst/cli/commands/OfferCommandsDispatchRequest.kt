/*
 * Binds a data directory so request runs given only the remaining arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

class OfferCommandsDispatchRequest(
    private val dataDir: DataDir,
) {
    suspend operator fun invoke(rest: Array<String>): Int = OfferCommands.request(dataDir, rest)
}
