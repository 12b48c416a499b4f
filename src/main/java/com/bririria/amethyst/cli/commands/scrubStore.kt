/*
 * Builds a store action that scrubs only an FsEventStore, reports ok for any backend with an added
 * note for others, and always returns exit code 0.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Output
import com.bririria.quartz.nip01Core.store.IEventStore
import com.bririria.quartz.nip01Core.store.fs.FsEventStore

/** FS backend runs `scrub()`; other backends return a no-op note. */
fun scrubStore(): suspend (IEventStore) -> Int = { store ->
    if (store is FsEventStore) {
        store.scrub()
        Output.emit(mapOf("ok" to true))
    } else {
        // No store method is called on this branch, so non-FS stores are left unchanged.
        Output.emit(mapOf("ok" to true, "note" to "scrub is a no-op for the sqlite backend (indexes update transactionally)"))
    }
    0
}
