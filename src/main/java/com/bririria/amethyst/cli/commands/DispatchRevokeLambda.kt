package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `revoke`. Trampolines to the
// suspend `ConcordCommands.revoke` facade.
internal suspend fun dispatchRevokeLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordCommands.revoke(dataDir, rest)
