/*
 * Delegates dataDir and remaining arguments unchanged to GitStatusCommands.close, returning its
 * Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchClose(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.close(dataDir, rest)
