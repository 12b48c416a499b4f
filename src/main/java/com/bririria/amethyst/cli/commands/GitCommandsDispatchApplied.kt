package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Calls GitStatusCommands.applied, the same target as the merged and resolved dispatchers.
 */
suspend fun gitCommandsDispatchApplied(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
