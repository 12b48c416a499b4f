package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to GitApplyCommand.apply with arguments untouched, returning that call's exit code.
 */
suspend fun gitCommandsDispatch21(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitApplyCommand.apply(dataDir, rest)
