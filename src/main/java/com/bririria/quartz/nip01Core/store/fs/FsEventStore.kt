/*
 * Stores events on disk. `insert` validates an event, writes `<id>.json`, then adds empty marker
 * files for search tokens and expiration. `query` loads either the requested ids or every file,
 * and filters, sorts and limits in memory with `Filter.match`. `delete`, `deleteExpiredEvents`,
 * `reindexFullTextSearch` and `scrub` keep the marker directories in line with the event files.
 * The event file is written before its markers, so an event whose indexing fails still exists and
 * can be reindexed.
 */
package com.bririria.quartz.nip01Core.store.fs

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.store.IEventStore
import com.bririria.quartz.nip01Core.store.InsertOutcome
import com.bririria.quartz.nip01Core.store.ReindexProgress
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.utils.TimeUtils
import java.io.File

/**
 * One JSON file per event (`<id>.json`) under [dir], with index entries as empty files:
 * `idx/fts/<token>/<id>` for the words of searchable events and `idx/expires_at/<ts>_<id>` for
 * NIP-40 expirations.
 */
class FsEventStore(
    private val dir: File,
) : IEventStore {
    private val ftsDir = File(dir, "idx/fts")
    private val expiresDir = File(dir, "idx/expires_at")

    init {
        dir.mkdirs()
    }

    private fun file(id: String) = File(dir, "$id.json")

    /**
     * Sorted so that reindex cursors page in a stable order. If the directory cannot be listed,
     * the result is empty.
     */
    private fun ids(): List<String> = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.map { it.name.removeSuffix(".json") }?.sorted() ?: emptyList()

    /**
     * Null for a missing or unparseable file.
     */
    fun load(id: String): Event? = runCatching { Event.fromJson(file(id).readText()) }.getOrNull()

    fun all(): List<Event> = ids().mapNotNull { load(it) }

    /**
     * Checks run in a fixed order, first invalid, then ephemeral, duplicate and expired, and the
     * first failure gives a `Rejected` with a reason prefix. Duplicates are detected by whether
     * the file exists. An exception while writing or indexing gives `Failed`.
     */
    override fun insert(event: Event): InsertOutcome {
        if (!event.verify()) return InsertOutcome.Rejected("invalid: bad id or signature")
        if (event.isEphemeral()) return InsertOutcome.Rejected("ephemeral: not stored")
        if (file(event.id).exists()) return InsertOutcome.Rejected("duplicate: already have this event")
        val exp = event.expiration()
        // An expiration equal to the current time already counts as expired.
        if (exp != null && exp <= TimeUtils.now()) return InsertOutcome.Rejected("invalid: event has expired")
        return runCatching {
            file(event.id).writeText(event.toJson())
            index(event)
            InsertOutcome.Accepted
        }.getOrElse { InsertOutcome.Failed(it.message ?: "write failed") }
    }

    private fun index(event: Event) {
        // Creates one empty file `fts/<token>/<id>` per distinct token.
        if (event is SearchableEvent) tokens(event).forEach { entry(File(ftsDir, it), event.id) }
        // The marker is named `<ts>_<id>`, for example `1700_ab` for expiration 1700 and id `ab`,
        // so `deleteExpiredEvents` reads the time from the name alone.
        event.expiration()?.let { entry(expiresDir, "${it}_${event.id}") }
    }

    /**
     * `createNewFile` does nothing when the marker exists, so indexing the same event twice is
     * harmless.
     */
    private fun entry(d: File, name: String) {
        d.mkdirs()
        File(d, name).createNewFile()
    }

    /**
     * Only filters with `ids` avoid reading every event file. Results are newest first, with ties
     * ordered by ascending id. `limit` applies after sorting, so a limit of 0 gives an empty list.
     * Search uses `Filter.match`, not the token markers.
     */
    override fun query(filter: Filter): List<Event> {
        val candidates = filter.ids?.mapNotNull { load(it) } ?: all()
        val matched = candidates.filter { filter.match(it) }.sortedWith(compareByDescending<Event> { it.createdAt }.thenBy { it.id })
        return filter.limit?.let { matched.take(it) } ?: matched
    }

    /**
     * The event is loaded before its file is deleted, because the marker names come from its
     * contents. Markers are removed only if the event could be read. The return value reports only
     * whether the JSON file was deleted.
     */
    override fun delete(id: String): Boolean {
        val event = load(id)
        val gone = file(id).delete()
        if (event != null) {
            if (event is SearchableEvent) tokens(event).forEach { File(File(ftsDir, it), id).delete() }
            event.expiration()?.let { File(expiresDir, "${it}_$id").delete() }
        }
        return gone
    }

    override fun deleteExpiredEvents() {
        val now = TimeUtils.now()
        expiresDir.listFiles()?.forEach { f ->
            val ts = f.name.substringBefore('_').toLongOrNull()
            if (ts != null && ts <= now) {
                delete(f.name.substringAfter('_'))
                // `delete` already removes this marker when the event can be read; this removes it
                // when the event cannot.
                f.delete()
            }
        }
    }

    /**
     * A null cursor starts over and wipes all token markers. Each call indexes the next `batch`
     * ids after the cursor in sorted order. For ids `[a, b, c]` with batch 2, the first call
     * returns cursor `b`, 2 processed, not done; the second returns cursor `c`, 1 processed, done.
     */
    override fun reindexFullTextSearch(cursor: String?, batch: Int): ReindexProgress {
        if (cursor == null) ftsDir.deleteRecursively()
        val next = ids().filter { cursor == null || it > cursor }
        val page = next.take(batch)
        page.forEach { id -> (load(id) as? SearchableEvent)?.let { ev -> tokens(ev).forEach { entry(File(ftsDir, it), id) } } }
        // `done` is true as soon as the remaining ids fit in this batch. With an empty page, the
        // cursor stays the same.
        return ReindexProgress(page.lastOrNull() ?: cursor, page.size, next.size <= batch)
    }

    /** Drops index entries that no longer match an event, and event files that don't read back. */
    fun scrub() {
        // Deletes an event file that does not parse, or whose event id differs from its file name.
        ids().forEach { id -> if (load(id)?.id != id) file(id).delete() }
        ftsDir.listFiles()?.forEach { tokenDir ->
            tokenDir.listFiles()?.forEach { f ->
                val ev = load(f.name)
                // Deletes a token marker whose event is gone, is not searchable, or no longer
                // yields this token. Emptied token directories are removed next.
                if (ev !is SearchableEvent || tokenDir.name !in tokens(ev)) f.delete()
            }
            if (tokenDir.list().isNullOrEmpty()) tokenDir.delete()
        }
        // Keeps an expiration marker only when its event exists and has exactly the expiration
        // written in the marker name.
        expiresDir.listFiles()?.forEach { f -> if (load(f.name.substringAfter('_'))?.expiration()?.toString() != f.name.substringBefore('_')) f.delete() }
    }

    companion object {
        /**
         * Lower-cases each indexable field, splits on runs of anything but letters and digits,
         * drops empty pieces and cuts each token to 64 characters. Duplicates merge in first-seen
         * order, so "Hello, hello WORLD-2" gives hello, world and 2.
         */
        fun tokens(event: SearchableEvent): Set<String> {
            val out = LinkedHashSet<String>()
            event.forEachIndexableField { text -> text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.forEach { out.add(it.take(64)) } }
            return out
        }
    }
}
