/*
 * Delegates dataDir and remaining arguments unchanged to GitStatusCommands.draft, returning its
 * Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchDraft(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitStatusCommands.draft(dataDir, rest)
