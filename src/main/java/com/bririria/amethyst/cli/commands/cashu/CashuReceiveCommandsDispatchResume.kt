/*
 * Keeps the resume subcommand working by running complete with identical arguments.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuReceiveResume(dataDir: DataDir): suspend (Array<String>) -> Int =
    { rest ->
        System.err.println("[amy] `cashu receive resume` is deprecated — use `cashu receive complete`.")
        CashuReceiveCommands.complete(dataDir, rest)
    }
