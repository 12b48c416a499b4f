/*
 * Forwards dataDir and remaining arguments unchanged to GitCommands.announce, returning its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchAnnounce(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitCommands.announce(dataDir, rest)
