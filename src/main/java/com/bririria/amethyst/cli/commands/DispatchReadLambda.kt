package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `read`. Trampolines to the
// suspend `ConcordChannelCommands.read` facade.
internal suspend fun dispatchReadLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordChannelCommands.read(dataDir, rest)
