package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `list`. `list` is a sync fun on the
// facade, so this calls it directly.
internal suspend fun dispatchListLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordCommands.list(dataDir, rest)
