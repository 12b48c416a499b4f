package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Top-level entry points that forward to the matching [AwaitCommands] method.
 */
suspend fun awaitKeyPackageCommand(
    dataDir: DataDir,
    rest: Array<String>,
): Int = AwaitCommands.awaitKeyPackage(dataDir, rest)
