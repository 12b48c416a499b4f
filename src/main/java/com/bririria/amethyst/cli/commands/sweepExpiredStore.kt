package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.quartz.nip01Core.store.IEventStore
import com.bririria.quartz.nip01Core.store.fs.FsEventStore

/**
 * Expired-event sweep. FS backend reports swept and remaining
 * counts from the expires_at directory; other backends just return an "ok".
 */
fun sweepExpiredStore(dataDir: DataDir): suspend (IEventStore) -> Int = { store ->
    if (store is FsEventStore) {
        val expiresAtDir = dataDir.eventsDir.toPath().resolve("idx/expires_at")
        val before = StoreCommands.countEntries(expiresAtDir)
        store.deleteExpiredEvents()
        val after = StoreCommands.countEntries(expiresAtDir)
        // Swept is the drop in expires_at index entries, clamped at zero, e.g. 12 before and 9
        // after gives 3.
        Output.emit(mapOf("swept" to (before - after).coerceAtLeast(0L), "remaining" to after))
    } else {
        // Deletion still runs here, but without an index directory to count, no counts are
        // reported.
        store.deleteExpiredEvents()
        Output.emit(mapOf("ok" to true))
    }
    0
}
