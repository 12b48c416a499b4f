/*
 * Passes dataDir and the remaining arguments to GroupAddMemberCommand.run, returning its Int
 * unchanged.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchAdd(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupAddMemberCommand.run(dataDir, rest)
