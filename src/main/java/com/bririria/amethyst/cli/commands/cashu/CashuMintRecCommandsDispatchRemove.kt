/*
 * Captures dataDir in a handler that forwards leftover arguments to CashuMintRecCommands.remove.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuMintRecommendRemove(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> CashuMintRecCommands.remove(dataDir, rest) }
