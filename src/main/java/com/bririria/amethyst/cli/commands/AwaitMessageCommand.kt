/*
 * Exposes one top-level suspend function that forwards both arguments unchanged to
 * AwaitCommands.awaitMessage and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun awaitMessageCommand(dataDir: DataDir, rest: Array<String>): Int = AwaitCommands.awaitMessage(dataDir, rest)
