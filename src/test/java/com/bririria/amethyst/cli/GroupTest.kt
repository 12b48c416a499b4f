/*
 * Runs a group's lifecycle across two accounts: creation with a member, a non-admin commit,
 * promotion, rename, refused operations and disbanding. b uses await to block until a's changes
 * reach it, so checks do not race the relay.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GroupTest {
    @Test
    fun groupLifecycleAcrossAccounts() {
        val (a, b) = accounts(2)
        // Initialised without the test relay, this account serves only as a target that adding
        // must refuse.
        val lonerNpub = amyOk(tempDir(), "init")["npub"].asText()
        val gid = amyOk(a, "group", "create", "team", "--member", b.npub)["group_id"].asText()
        assertEquals(gid, amyOk(b, "await", "group", "team", "--timeout", "5")["group_id"].asText())
        assertEquals(listOf(a.pubkey, b.pubkey), amyOk(b, "group", "members", gid).map { it.asText() })

        // A commit from a non-admin is ignored by the others.
        runBlocking { Context.use(DataDir(b.dir)) { it.marmot.syncAll(); it.marmot.commit(gid, "rename", name = "hijacked") } }
        // The commit above went straight through b's engine, past any CLI check, so a keeping the
        // old name shows that the engine dropped it.
        assertEquals("team", amyOk(a, "group", "show", gid)["name"].asText())
        // Through the CLI the same rename exits 1 while b is not an admin.
        assertEquals(1, amyIn(b, "group", "rename", gid, "x").first)

        amyOk(a, "group", "promote", gid, b.pubkey)
        assertEquals(1, amyOk(b, "await", "admin", gid, b.npub, "--timeout", "5")["epoch"].asInt())
        amyOk(a, "group", "rename", gid, "squad")
        // By the name b held before the rename.
        assertEquals("squad", amyOk(b, "await", "rename", "team", "squad", "--timeout", "5")["name"].asText())
        assertEquals(setOf(a.pubkey, b.pubkey), amyOk(b, "group", "admins", "squad").map { it.asText() }.toSet())

        assertEquals(1, amyIn(a, "group", "add", gid, lonerNpub).first)
        // No commit reaches epoch 9, so the wait times out and exits 1.
        assertEquals(1, amyIn(b, "await", "epoch", gid, "9", "--timeout", "1").first)
        amyOk(b, "group", "disband", gid)
        assertEquals(0, amyOk(a, "group", "list").size())

        // A commit an earlier run could not publish goes out when the engine next opens.
        val left = NostrSignerInternal.generate().sign(eventTemplate<Event>(445, "pending commit", 1) { add(arrayOf("h", "x")) })
        // The file is named by the event id and holds its JSON; after one group command, the
        // folder must be empty and the event on the relay.
        File(a.dir, "obligations/${left.id}.obligation").writeText(left.toJson())
        amyOk(a, "group", "list")
        assertEquals(emptyList<String>(), File(a.dir, "obligations").list()!!.toList())
        assertEquals("pending commit", runBlocking { Context.use(DataDir(a.dir)) { it.client.query(listOf(Filter(ids = listOf(left.id)))) } }.single().content)
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
