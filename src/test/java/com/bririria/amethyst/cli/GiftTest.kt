/*
 * Sends two gifts from a to b, one addressed by npub with plain text and one by hex pubkey with a
 * JSON event. It then checks that b unwraps both with a as sender, that c receives none, and that
 * an unusable recipient exits 2.
 */
package com.bririria.amethyst.cli

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GiftTest {
    @Test
    fun wrapAndUnwrap() {
        val (a, b, c) = accounts(3)
        amyOk(a, "gift", "wrap", b.npub, "hello")
        amyOk(a, "gift", "wrap", b.pubkey, """{"kind":7,"content":"+","tags":[["e","x"]]}""")
        val got = amyOk(b, "gift", "unwrap")
        assertEquals(setOf("hello", "+"), got["messages"].map { it["content"].asText() }.toSet())
        assertEquals(setOf(a.pubkey), got["messages"].map { it["pubkey"].asText() }.toSet())
        assertEquals(0, amyOk(c, "gift", "unwrap")["messages"].size())
        assertEquals(2, amyIn(a, "gift", "wrap", "nobody", "x").first)
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
