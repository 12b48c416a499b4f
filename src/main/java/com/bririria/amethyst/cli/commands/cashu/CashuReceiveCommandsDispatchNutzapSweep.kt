/*
 * Captures dataDir in a handler that forwards leftover arguments to
 * CashuReceiveCommands.nutzapSweep.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuReceiveNutzapSweep(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> CashuReceiveCommands.nutzapSweep(dataDir, rest) }
