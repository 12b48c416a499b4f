/*
 * Forwards the remaining arguments to info, which takes no data directory.
 */
package com.bririria.amethyst.cli.commands

class OfferCommandsDispatchInfo {
    suspend operator fun invoke(rest: Array<String>): Int = OfferCommands.info(rest)
}
