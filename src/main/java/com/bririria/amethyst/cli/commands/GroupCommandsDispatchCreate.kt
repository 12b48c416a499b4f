/*
 * Hands dataDir and rest to GroupCreateCommand.run, returning its Int result untouched.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchCreate(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupCreateCommand.run(dataDir, rest)
