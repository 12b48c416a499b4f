/*
 * Publishes podcast metadata and episodes from one account and reads them from another. It then
 * does the same for the podcast20 commands, whose listing keeps episodes and trailers apart.
 */
package com.bririria.amethyst.cli

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PodcastTest {
    @Test
    fun showsEpisodesAndTrailers() {
        val (a, b) = accounts(2)
        amyOk(a, "podcast", "metadata", "--title", "Amy Talks", "--image", "https://img/x.png")
        assertEquals("Amy Talks", amyOk(b, "podcast", "metadata", a.npub)["title"].asText())
        amyOk(a, "podcast", "publish", "--title", "Ep 1", "--audio", "https://a/1.mp3", "--duration", "60", "--id", "e1")
        // Waits past a second so Ep 2 gets a later created-at and the newest-first list has a
        // fixed order.
        Thread.sleep(1100)
        amyOk(a, "podcast", "publish", "--title", "Ep 2", "--audio", "https://a/2.mp3", "--id", "e2")
        assertEquals(listOf("Ep 2", "Ep 1"), amyOk(b, "podcast", "list", a.npub).map { it["title"].asText() })
        // Publishing without --audio is a usage error, exit 2.
        assertEquals(2, amyIn(a, "podcast", "publish", "--title", "No audio").first)

        amyOk(a, "podcast20", "metadata", "--title", "Feed", "--guid", "g-1")
        assertEquals("g-1", amyOk(a, "podcast20", "metadata")["guid"].asText())
        amyOk(a, "podcast20", "episode", "--title", "P1", "--audio", "https://a/p1.mp3")
        amyOk(a, "podcast20", "trailer", "--title", "T1", "--audio", "https://a/t1.mp3")
        val list = amyOk(b, "podcast20", "list", a.npub)
        assertEquals(listOf("P1"), list["episodes"].map { it["title"].asText() })
        assertEquals(listOf("T1"), list["trailers"].map { it["title"].asText() })
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
