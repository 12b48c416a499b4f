/*
 * Tests the stub relay through a NostrClient, and the NIP-44 code against known vectors. The relay
 * test publishes events from one key and queries them back. It checks how the relay handles
 * replaceable, ephemeral, forged and deleted events in turn; later steps rely on what is already
 * stored.
 */
package com.bririria.quartz

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.Hex
import com.bririria.stubs.relay.StubRelay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RelayTest {
    @Test
    fun relayRules() =
        runBlocking {
            // Port 0 lets the relay pick a free port, and started is awaited before connecting.
            val relay = StubRelay(0).apply { start(); started.await() }
            val url = NormalizedRelayUrl.normalize(relay.url)
            NostrClient(listOf(url), 3000).use { client ->
                val s = NostrSignerInternal.generate()
                // Signs an event of the given kind; explicit timestamps let replaceable versions
                // be ordered.
                fun ev(kind: Int, content: String, at: Long = 1000) = s.sign(eventTemplate<Event>(kind, content, at))
                val note = ev(1, "hello")
                assertTrue(client.publish(note).getValue(url).accepted)
                assertEquals(listOf(note.id), client.query(listOf(Filter(authors = listOf(s.pubKey)))).map { it.id })

                val p1 = ev(0, "v1", 1000)
                val p2 = ev(0, "v2", 2000)
                assertTrue(client.publish(p1).getValue(url).accepted)
                assertTrue(client.publish(p2).getValue(url).accepted)
                // Kind 0 keeps only the newest version: a profile at 500 is older than the stored
                // one at 2000, so it is refused, and a query returns v2 alone.
                assertFalse(client.publish(ev(0, "v0", 500)).getValue(url).accepted)
                assertEquals(listOf("v2"), client.query(listOf(Filter(kinds = listOf(0)))).map { it.content })

                // Kind 20001 lies in the NIP-01 ephemeral range, so the relay accepts it but
                // stores nothing.
                assertTrue(client.publish(ev(20001, "blip")).getValue(url).accepted)
                assertTrue(client.query(listOf(Filter(kinds = listOf(20001)))).isEmpty())

                // Same id and signature with new content, so the relay refuses it with a message
                // starting with invalid.
                val forged = Event(note.id, note.pubKey, note.createdAt, 1, note.tags, "changed", note.sig)
                val refused = client.publish(forged).getValue(url)
                assertFalse(refused.accepted)
                assertTrue(refused.message.startsWith("invalid"))

                // A kind-5 event referencing the note removes it, leaving no kind-1 events.
                assertTrue(client.publish(s.sign(eventTemplate<Event>(5, "", 3000) { add(arrayOf("e", note.id)) })).getValue(url).accepted)
                assertTrue(client.query(listOf(Filter(kinds = listOf(1)))).isEmpty())
            }
            relay.stop()
        }

    @Test
    fun nip44Vectors() {
        // From the NIP-44 test vectors: sec1 = 1, sec2 = 2, nonce = 1, plaintext "a".
        val sec1 = Hex.decode("0000000000000000000000000000000000000000000000000000000000000001")
        val pub2 = Hex.decode(NostrSignerInternal(Hex.decode("0000000000000000000000000000000000000000000000000000000000000002")).pubKey)
        val key = Nip44v2.conversationKey(sec1, pub2)
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", Hex.encode(key))
        val payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        assertEquals(payload, Nip44v2.encrypt("a", key, Hex.decode("0000000000000000000000000000000000000000000000000000000000000001")))
        assertEquals("a", Nip44v2.decrypt(payload, key))
        // Worked cases: anything up to 32 pads to 32, exact sizes such as 320 stay as they are, 65
        // pads to 96 and 515 pads to 640.
        assertEquals(listOf(32, 32, 64, 64, 96, 128, 224, 320, 384, 448, 640, 1024), listOf(16, 32, 33, 64, 65, 100, 200, 320, 383, 400, 515, 1020).map { Nip44v2.calcPaddedLen(it) })
        // Flipping one base64 character between A and B always changes the payload, and decrypt
        // must reject it.
        val tampered = payload.substring(0, 60) + (if (payload[60] == 'A') 'B' else 'A') + payload.substring(61)
        assertThrows(IllegalArgumentException::class.java) { Nip44v2.decrypt(tampered, key) }
    }
}
