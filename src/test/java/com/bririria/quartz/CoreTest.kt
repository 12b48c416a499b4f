/*
 * Checks the core primitives: a Schnorr signature against a known vector, an event's JSON round
 * trip with signature checks, and NIP-19 encoding and decoding.
 */
package com.bririria.quartz

import com.bririria.quartz.buzz.stream.StreamMessageV2Event
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.utils.Hex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoreTest {
    @Test
    fun bip340VectorAndEventRoundTrip() {
        // BIP-340 test vector 0.
        val sig = Secp256k1.signSchnorr(ByteArray(32), ByteArray(31) + byteArrayOf(3), ByteArray(32))
        assertEquals("e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1ce2dca821525f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0", Hex.encode(sig))

        val signer = NostrSignerInternal.generate()
        // A quote and a newline in the content make the round trip go through JSON escaping.
        val ev = signer.sign(StreamMessageV2Event.build("chan", "hello \"world\"\n", listOf(signer.pubKey), broadcast = true))
        val back = Event.fromJson(ev.toJson())
        // fromJson must return the stream message type with its mentions, broadcast flag and
        // channel intact.
        assertTrue(back is StreamMessageV2Event && back.verify())
        assertEquals(listOf(signer.pubKey), (back as StreamMessageV2Event).mentions())
        assertTrue(back.isBroadcast())
        assertEquals("chan", back.channel())

        // Changing only the content, or reversing the signature, must each fail verification.
        val tampered = Event(ev.id, ev.pubKey, ev.createdAt, ev.kind, ev.tags, "other", ev.sig)
        assertFalse(tampered.verify())
        val badSig = Event(ev.id, ev.pubKey, ev.createdAt, ev.kind, ev.tags, ev.content, ev.sig.reversed())
        assertFalse(badSig.verify())
    }

    @Test
    fun nip19RoundTripAndBadChecksum() {
        val pk = NostrSignerInternal.generate().pubKey
        // Each NIP-19 entity must decode to the value it was encoded from.
        assertEquals(Nip19.NPub(pk), Nip19.decode(Nip19.npub(pk)))
        assertEquals(Nip19.NProfile(pk, listOf("wss://r.example/")), Nip19.decode(Nip19.nprofile(pk, listOf("wss://r.example/"))))
        assertEquals(Nip19.NEvent(pk, emptyList(), pk, 1), Nip19.decode(Nip19.nevent(pk, author = pk, kind = 1)))
        assertEquals(Nip19.NAddr(30617, pk, "repo"), Nip19.decode(Nip19.naddr(30617, pk, "repo")))
        val npub = Nip19.npub(pk)
        // Swapping the last character for a different one breaks the bech32 checksum, so decode
        // throws.
        val broken = npub.dropLast(1) + (if (npub.last() == 'q') 'p' else 'q')
        assertThrows(IllegalArgumentException::class.java) { Nip19.decode(broken) }
    }
}
