/*
 * Passes the data directory and arguments straight to Bolt12SendCommands.intent and returns its
 * Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun dispatchIntent(
    dataDir: DataDir,
    rest: Array<String>,
): Int = Bolt12SendCommands.intent(dataDir, rest)
