package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/** `compact` — runs [StoreCommands.compact] on the data dir. */
fun compactCommand(dataDir: DataDir): suspend (Array<String>) -> Int = { StoreCommands.compact(dataDir) }
