/*
 * Delegates to Bolt12Commands.offerGet with the same data directory and arguments and returns its
 * result.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal suspend fun dispatchOfferGet(
    dataDir: DataDir,
    rest: Array<String>,
): Int = Bolt12Commands.offerGet(dataDir, rest)
