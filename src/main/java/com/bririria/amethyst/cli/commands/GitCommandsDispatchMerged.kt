package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Same target as the applied and resolved dispatchers: GitStatusCommands.applied, arguments unchanged.
 */
suspend fun gitCommandsDispatchMerged(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
