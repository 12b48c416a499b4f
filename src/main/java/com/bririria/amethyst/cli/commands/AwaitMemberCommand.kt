/*
 * Exposes one top-level suspend function that forwards both arguments unchanged to
 * AwaitCommands.awaitMember and returns its Int.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

suspend fun awaitMemberCommand(dataDir: DataDir, rest: Array<String>): Int = AwaitCommands.awaitMember(dataDir, rest)
