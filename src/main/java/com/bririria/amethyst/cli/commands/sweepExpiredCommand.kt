package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/** `sweep-expired` — delete events whose `expires_at` has elapsed. */
fun sweepExpiredCommand(dataDir: DataDir): suspend (Array<String>) -> Int = { StoreCommands.sweepExpired(dataDir) }
