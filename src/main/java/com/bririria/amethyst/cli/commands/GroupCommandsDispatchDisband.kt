/*
 * Sends dataDir and rest to GroupMembershipCommands.disband and returns that call's Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchDisband(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupMembershipCommands.disband(dataDir, rest)
