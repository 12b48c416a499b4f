/*
 * Captures dataDir in a handler forwarding leftover arguments to CashuReceiveCommands.ln.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuReceiveLn(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> CashuReceiveCommands.ln(dataDir, rest) }
