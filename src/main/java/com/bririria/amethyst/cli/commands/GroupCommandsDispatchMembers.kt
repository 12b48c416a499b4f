/*
 * Forwards dataDir and the remaining arguments to GroupReadCommands.members, returning its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchMembers(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupReadCommands.members(dataDir, rest)
