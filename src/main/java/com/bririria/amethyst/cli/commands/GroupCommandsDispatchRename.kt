/*
 * Delegates to GroupMetadataCommands.rename with dataDir and rest, passing its Int back.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchRename(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupMetadataCommands.rename(dataDir, rest)
