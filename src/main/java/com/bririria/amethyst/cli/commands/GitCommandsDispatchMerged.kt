package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Same target as dispatchers 23 and 25: GitStatusCommands.applied, arguments unchanged.
 */
suspend fun gitCommandsDispatch24(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
