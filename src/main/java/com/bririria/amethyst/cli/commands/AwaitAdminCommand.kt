/*
 * Exposes one top-level suspend function that forwards both arguments unchanged to
 * AwaitCommands.awaitAdmin and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun awaitAdminCommand(dataDir: DataDir, rest: Array<String>): Int = AwaitCommands.awaitAdmin(dataDir, rest)
