/*
 * Exposes one top-level suspend function that forwards both arguments unchanged to
 * AwaitCommands.awaitRename and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun awaitRenameCommand(dataDir: DataDir, rest: Array<String>): Int = AwaitCommands.awaitRename(dataDir, rest)
