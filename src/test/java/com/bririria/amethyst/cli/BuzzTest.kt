/*
 * Checks buzz channels: b joins a's group, both post, a attests b, and reads, personas and a DM
 * are checked. b's attest of a is expected to give 1.
 */
package com.bririria.amethyst.cli

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuzzTest {
    @Test
    fun channelMessagesPersonasAndDm() {
        val (a, b) = accounts(2)
        val gid = amyOk(a, "group", "create", "chan", "--member", b.npub)["group_id"].asText()
        amyOk(b, "buzz", "join", "chan")
        amyOk(a, "buzz", "post", gid, "hello", "--mention", b.npub, "--broadcast")
        amyOk(b, "buzz", "post", gid, "one")
        amyOk(b, "buzz", "post", gid, "two")
        assertEquals(1, amyIn(b, "buzz", "attest", gid, a.npub).first)
        amyOk(a, "buzz", "attest", gid, b.npub)

        val read = amyOk(b, "buzz", "read", gid)
        // Three posts of kind 40002 and two events of kind 40099, one of them b's join.
        assertEquals(listOf(40002, 40002, 40002, 40099, 40099), read.map { it["kind"].asInt() }.sorted())
        assertEquals("""{"type":"joined","pubkey":"${b.pubkey}"}""", read.first { it["pubkey"].asText() == b.pubkey && it["kind"].asInt() == 40099 }["content"].asText())
        // Tags come in order: channel, then the mention, then the broadcast flag.
        assertEquals("""[["channel","$gid"],["p","${b.pubkey}"],["broadcast"]]""", read.first { it["content"].asText() == "hello" }["tags"].toString())
        // --limit 2 caps the read at two events.
        assertEquals(2, amyOk(b, "buzz", "read", gid, "--limit", "2").size())

        val personas = amyOk(a, "buzz", "personas", gid)
        assertEquals(listOf(b.pubkey, a.pubkey), personas.map { it["pubkey"].asText() })
        assertEquals(listOf(2, 1), personas.map { it["messages"].asInt() })
        // Personas are ordered by message count, b with 2 before a with 1, and only b, whom a
        // attested, is flagged as an agent.
        assertEquals(listOf(true, false), personas.map { it["agent"].asBoolean() })

        amyOk(a, "buzz", "dm", b.npub, "psst")
        // The DM reaches b as a kind 14 message inside a gift wrap.
        assertEquals(listOf("psst"), amyOk(b, "gift", "unwrap")["messages"].filter { it["kind"].asInt() == 14 }.map { it["content"].asText() })
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
