package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/** `reindex-fts` — rebuild the full-text index. */
fun reindexFtsCommand(dataDir: DataDir): suspend (Array<String>) -> Int = { StoreCommands.reindexFts(dataDir) }
