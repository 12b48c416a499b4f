package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * `scrub` — store maintenance. FS only;
 * SQLite indexes update transactionally.
 */
fun scrubCommand(dataDir: DataDir): suspend (Array<String>) -> Int = { StoreCommands.scrub(dataDir) }
