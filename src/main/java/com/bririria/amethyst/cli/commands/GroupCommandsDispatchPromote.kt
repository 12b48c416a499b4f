/*
 * Delegates to GroupMetadataCommands.promote with dataDir and rest, returning its Int as is.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun groupCommandsDispatchPromote(
    dataDir: DataDir,
    rest: Array<String>,
): Int =
    GroupMetadataCommands.promote(dataDir, rest)
