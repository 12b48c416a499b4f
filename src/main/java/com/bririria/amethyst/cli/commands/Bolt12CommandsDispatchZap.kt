/*
 * Forwards the data directory and arguments to Bolt12SendCommands.zap and returns its Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun dispatchZap(
    dataDir: DataDir,
    rest: Array<String>,
): Int = Bolt12SendCommands.zap(dataDir, rest)
