/*
 * Captures dataDir in a handler forwarding leftover arguments to CashuMintRecCommands.show.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir

internal fun cashuMintRecommend(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> CashuMintRecCommands.show(dataDir, rest) }
