/*
 * Hands the data directory and arguments to Bolt12Commands.offerDispatch and returns its result
 * unchanged.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun dispatchOffer(
    dataDir: DataDir,
    rest: Array<String>,
): Int = Bolt12Commands.offerDispatch(dataDir, rest)
