/*
 * Checks CLI commands that need no relay. init writes the key and a normalised relay list, and
 * filter turns flags into a filter JSON. The store maintenance commands run against events written
 * straight into the data dir's file store. Bad arguments are expected to exit with code 2.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.buzz.stream.StreamMessageV2Event
import com.bririria.quartz.nip01Core.store.InsertOutcome
import com.bririria.quartz.nip01Core.store.fs.FsEventStore
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class FoundationTest {
    @Test
    fun initAndFilter() {
        val dir = tempDir()
        val id = amyOk(dir, "init", "--relay", "WS://Relay.Example:7000")
        // A second init keeps the existing key, so the pubkey is unchanged.
        assertEquals(id["pubkey"].asText(), amyOk(dir, "init")["pubkey"].asText())
        // The relay URL is stored lower-cased and with a trailing slash.
        assertEquals("[\"ws://relay.example:7000/\"]", File(dir, "relays.json").readText())
        val f = amyOk(dir, "filter", "--kind", "1,7", "--author", id["npub"].asText(), "--tag", "e=abc,p=def", "--since=10", "--limit", "5")
        // The npub becomes the hex pubkey, each tag flag becomes a #-prefixed key, and the keys
        // come out in this fixed order.
        assertEquals("""{"authors":["${id["pubkey"].asText()}"],"kinds":[1,7],"#e":["abc"],"#p":["def"],"since":10,"limit":5}""", f.toString())
        assertEquals(2, amyIn(dir, "filter", "--kind", "1", "--bogus").first)
        assertEquals(2, amyIn(dir, "filter", "--author", "npub1notvalid").first)
    }

    @Test
    fun storeCommands() {
        val dir = tempDir()
        amyOk(dir, "init")
        val signer = NostrSignerInternal(Hex.decode(File(dir, "key").readText()))
        val store = FsEventStore(File(dir, "events"))
        val now = TimeUtils.now()
        // Signs an event and asserts the store accepts it; because the vararg tags follow the
        // defaulted timestamp, callers passing tags must pass the timestamp too.
        fun put(kind: Int, content: String, at: Long = now, vararg tags: Array<String>): Event =
            signer.sign(eventTemplate<Event>(kind, content, at) { tags.forEach { add(it) } }).also { assertEquals(InsertOutcome.Accepted, store.insert(it)) }
        put(0, "old profile", now - 10)
        put(0, "new profile")
        val note = put(1, "to delete")
        put(5, "", now, arrayOf("e", note.id))
        put(1, "short lived", now, arrayOf("expiration", (now + 2).toString()))
        store.insert(signer.sign(StreamMessageV2Event.build("c", "searchable words here")))
        // An event whose id no longer matches its content is rejected, so six events are stored.
        assertTrue(store.insert(Event(note.id.reversed(), note.pubKey, now, 1, emptyArray(), "x", note.sig)) is InsertOutcome.Rejected)

        val re = amyOk(dir, "store", "reindex-fts")
        assertEquals(6, re["processed"].asInt())
        assertEquals(3, re["tokens_after"].asInt())
        Thread.sleep(3100)
        // The expiring note lapses two seconds after now, and the sleep waits past that.
        assertEquals("""{"swept":1,"remaining":0}""", amyOk(dir, "store", "sweep-expired").toString())
        // Compaction drops the older profile and the deleted note: six stored, one expired, two
        // removed, leaving 3.
        assertEquals("""{"ok":true,"superseded":1,"deleted":1,"remaining":3}""", amyOk(dir, "store", "compact").toString())
        // Deletes the stream message's file behind the store's back; it is the only inserted event
        // of that kind, and after scrub the full-text index starts empty.
        File(dir, "events").listFiles()!!.first { it.name.endsWith(".json") && Event.fromJson(it.readText()).kind == 40002 }.delete()
        amyOk(dir, "store", "scrub")
        assertEquals(0, amyOk(dir, "store", "reindex-fts")["tokens_before"].asInt())
        assertEquals(2, amyIn(dir, "store", "nothing").first)
    }
}
