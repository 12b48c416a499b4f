/*
 * Forwards dataDir and remaining arguments unchanged to GitInitCommand.init, returning its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchInit(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitInitCommand.init(dataDir, rest)
