/*
 * Passes dataDir and remaining arguments straight to GitApplyCommand.apply, returning its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchApply(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitApplyCommand.apply(dataDir, rest)
