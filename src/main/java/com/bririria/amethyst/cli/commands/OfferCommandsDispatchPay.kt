/*
 * Binds a data directory so pay runs given only the remaining arguments.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

class OfferCommandsDispatchPay(
    private val dataDir: DataDir,
) {
    suspend operator fun invoke(rest: Array<String>): Int = OfferCommands.pay(dataDir, rest)
}
