package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Same target as the applied and merged dispatchers; all three behave identically.
 */
suspend fun gitCommandsDispatchResolved(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
