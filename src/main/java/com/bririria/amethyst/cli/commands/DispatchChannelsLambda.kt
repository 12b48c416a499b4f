package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `channels`. Trampolines to the
// suspend `ConcordChannelCommands.channels` facade.
internal suspend fun dispatchChannelsLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordChannelCommands.channels(dataDir, rest)
