/*
 * Walks moderated relay groups through the CLI with three accounts: an open group anyone may join
 * and a closed one that needs an invite code. Membership and admin sets are read back through info
 * as a sees them.
 */
package com.bririria.amethyst.cli

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RelayGroupTest {
    @Test
    fun moderatedGroups() {
        val (a, b, c) = accounts(3)
        fun info(gid: String) = amyOk(a, "relay-group", "info", gid)
        fun members(gid: String) = info(gid)["members"].map { it.asText() }.toSet()

        val open = amyOk(a, "relay-group", "create", "lobby")["group_id"].asText()
        amyOk(b, "relay-group", "join", open)
        assertEquals(setOf(a.pubkey, b.pubkey), members(open))

        val closed = amyOk(a, "relay-group", "create", "vault", "--closed")["group_id"].asText()
        // Without a code, joining the closed group exits 1.
        assertEquals(1, amyIn(b, "relay-group", "join", closed).first)
        val code = amyOk(a, "relay-group", "invite", closed)["code"].asText()
        // b is not an admin, so it cannot create an invite.
        assertEquals(1, amyIn(b, "relay-group", "invite", closed).first)
        amyOk(b, "relay-group", "join", closed, "--code", code)
        assertEquals(setOf(a.pubkey, b.pubkey), members(closed))

        // b cannot add c either; a then adds c as an admin, and c may remove b.
        assertEquals(1, amyIn(b, "relay-group", "put-user", closed, c.npub).first)
        amyOk(a, "relay-group", "put-user", closed, c.npub, "--role", "admin")
        assertEquals(setOf(a.pubkey, c.pubkey), info(closed)["admins"].map { it.asText() }.toSet())
        amyOk(c, "relay-group", "remove-user", closed, b.npub)
        // After a leaves, b is the open group's only member, matching the list count of 1.
        amyOk(a, "relay-group", "leave", open)
        assertEquals(setOf(a.pubkey, c.pubkey), members(closed))
        assertEquals(setOf(b.pubkey), members(open))
        val list = amyOk(a, "relay-group", "list").associate { it["name"].asText() to it["member_count"].asInt() }
        assertEquals(mapOf("lobby" to 1, "vault" to 2), list)
        // The open group's history holds exactly these three event kinds.
        assertEquals(setOf(9022, 9021, 9007), amyOk(a, "relay-group", "browse", open).map { it["kind"].asInt() }.toSet())
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
