package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Same target as dispatchers 23 and 24; all three behave identically.
 */
suspend fun gitCommandsDispatch25(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
