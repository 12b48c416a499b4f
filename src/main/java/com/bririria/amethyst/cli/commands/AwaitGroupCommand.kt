/*
 * Exposes one top-level suspend function that forwards both arguments unchanged to
 * AwaitCommands.awaitGroup and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun awaitGroupCommand(dataDir: DataDir, rest: Array<String>): Int = AwaitCommands.awaitGroup(dataDir, rest)
