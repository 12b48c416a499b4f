/*
 * Binds a data directory so discover runs given only the remaining arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

class OfferCommandsDispatchDiscover(
    private val dataDir: DataDir,
) {
    suspend operator fun invoke(rest: Array<String>): Int = OfferCommands.discover(dataDir, rest)
}
