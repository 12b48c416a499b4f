/*
 * Forwards dataDir and the remaining arguments to GroupReadCommands.admins and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchAdmins(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupReadCommands.admins(dataDir, rest)
