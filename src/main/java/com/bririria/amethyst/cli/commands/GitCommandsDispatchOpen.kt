/*
 * Delegates dataDir and remaining arguments unchanged to GitStatusCommands.open, returning its
 * Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchOpen(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.open(dataDir, rest)
