package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.quartz.nip01Core.store.IEventStore
import com.bririria.quartz.nip01Core.store.fs.FsEventStore

/**
 * Batched full-text-search reindex on any backend. For [FsEventStore]
 * the token counts of the FTS directory before and after are reported too.
 */
fun reindexFtsStore(dataDir: DataDir): suspend (IEventStore) -> Int = { store ->
    val isFs = store is FsEventStore
    val ftsDir = dataDir.eventsDir.toPath().resolve("idx/fts")
    val before = if (isFs) StoreCommands.countEntries(ftsDir) else 0L

    // Reindex in batches of 1000 until the store reports it is done.
    var cursor: String? = null
    var processed = 0L
    var batches = 0
    while (true) {
        // The cursor from each batch feeds the next call; null starts from the beginning. Only the
        // store's done flag ends the loop, so a store that never reports done loops forever.
        val progress = store.reindexFullTextSearch(cursor, 1000)
        cursor = progress.cursor
        processed += progress.processedThisBatch
        batches++
        if (progress.done) break
    }

    val out =
        linkedMapOf<String, Any>(
            "ok" to true,
            "processed" to processed,
            "batches" to batches,
        )
    if (isFs) {
        // Token counts are only gathered for the FS backend, where the FTS index is a directory
        // whose entries can be counted.
        out["tokens_before"] = before
        out["tokens_after"] = StoreCommands.countEntries(ftsDir)
    }
    Output.emit(out)
    0
}
