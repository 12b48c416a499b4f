package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Calls GitStatusCommands.applied, the same target as dispatchers 24 and 25.
 */
suspend fun gitCommandsDispatch23(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.applied(dataDir, rest)
