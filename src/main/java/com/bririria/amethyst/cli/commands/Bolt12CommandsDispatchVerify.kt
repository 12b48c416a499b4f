/*
 * Forwards the data directory and arguments to Bolt12Commands.verify and returns its Int result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun dispatchVerify(
    dataDir: DataDir,
    rest: Array<String>,
): Int = Bolt12Commands.verify(dataDir, rest)
