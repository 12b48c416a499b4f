package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

// `dispatch` lambda companion for `import`. Trampolines to the
// suspend `ConcordCommands.import_` facade.
internal suspend fun dispatchImportLambda(
    dataDir: DataDir,
    rest: Array<String>,
): Int = ConcordCommands.import_(dataDir, rest)
