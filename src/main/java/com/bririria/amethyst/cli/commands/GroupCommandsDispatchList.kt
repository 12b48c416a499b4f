package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// The arguments are accepted for a uniform dispatch signature but not used.
internal suspend fun groupCommandsDispatchList(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupReadCommands.list(dataDir)
