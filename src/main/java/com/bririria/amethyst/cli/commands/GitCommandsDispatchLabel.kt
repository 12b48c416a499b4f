/*
 * Forwards dataDir and remaining arguments unchanged to GitLabelCommand.label, returning its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun gitCommandsDispatchLabel(
    dataDir: DataDir,
    rest: Array<String>,
): Int = GitLabelCommand.label(dataDir, rest)
