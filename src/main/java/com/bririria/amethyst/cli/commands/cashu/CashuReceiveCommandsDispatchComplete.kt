/*
 * Captures dataDir in a handler that forwards leftover arguments to CashuReceiveCommands.complete.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuReceiveComplete(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> CashuReceiveCommands.complete(dataDir, rest) }
