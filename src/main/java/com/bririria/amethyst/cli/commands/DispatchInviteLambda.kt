package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `invite`. Trampolines to the
// suspend `ConcordCommands.invite` facade.
internal suspend fun dispatchInviteLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordCommands.invite(dataDir, rest)
