/*
 * Maintains the local event store kept in the data dir's events directory, and each entry point
 * opens its own store. Three commands pass the store to helper functions. compact works from one
 * snapshot of all events: it computes which events to drop, deletes them by id and prints the
 * counts.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.store.fs.FsEventStore
import java.nio.file.Files
import java.nio.file.Path

/** `amy store …`: maintenance of the data dir's local event store. */
object StoreCommands {
    private fun open(dataDir: DataDir) = FsEventStore(dataDir.eventsDir)

    suspend fun reindexFts(dataDir: DataDir): Int = reindexFtsStore(dataDir)(open(dataDir))

    suspend fun scrub(dataDir: DataDir): Int = scrubStore()(open(dataDir))

    suspend fun sweepExpired(dataDir: DataDir): Int = sweepExpiredStore(dataDir)(open(dataDir))

    /** Removes superseded replaceable/addressable versions and NIP-09-deleted events. */
    fun compact(dataDir: DataDir): Int {
        val store = open(dataDir)
        val all = store.all()
        val superseded =
            all
                .filter { it.isReplaceable() || it.isAddressable() }
                .groupBy { it.address() }
                .values
                .flatMap { versions -> versions.sortedWith(compareByDescending<Event> { it.createdAt }.thenBy { it.id }).drop(1) }
        val deletions = all.filter { it.kind == 5 }
        // An event counts as deleted when a kind-5 event by the same author names its id in an e
        // tag, or names its address in an a tag and is not older than it. Deletion events and
        // already-superseded events are excluded, so no event is counted twice.
        val deleted =
            all.filter { ev ->
                ev.kind != 5 && ev !in superseded &&
                    deletions.any { d ->
                        d.pubKey == ev.pubKey &&
                            (ev.id in d.tagValues("e") || (ev.address() in d.tagValues("a") && ev.createdAt <= d.createdAt))
                    }
            }
        (superseded + deleted).forEach { store.delete(it.id) }
        // remaining is computed from the snapshot size, not re-read from the store after the
        // deletions.
        Output.emit(mapOf("ok" to true, "superseded" to superseded.size, "deleted" to deleted.size, "remaining" to all.size - superseded.size - deleted.size))
        return 0
    }

    /** Index entries (files) below [dir]; 0 when it does not exist. */
    fun countEntries(dir: Path): Long =
        if (!Files.isDirectory(dir)) 0L else Files.walk(dir).use { s -> s.filter { Files.isRegularFile(it) }.count() }
}
