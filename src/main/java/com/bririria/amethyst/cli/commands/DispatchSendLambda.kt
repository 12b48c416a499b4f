package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `send`. Trampolines to the
// suspend `ConcordChannelCommands.send` facade.
internal suspend fun dispatchSendLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordChannelCommands.send(dataDir, rest)
