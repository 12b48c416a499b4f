/*
 * Forwards dataDir and rest to GroupReadCommands.show and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchShow(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupReadCommands.show(dataDir, rest)
