package com.bririria.amethyst.cli

import com.bririria.amethyst.cli.commands.cashu.CashuWallet
import com.bririria.amethyst.cli.commands.cashu.WalletState
import com.bririria.quartz.cashu.CashuToken
import com.bririria.quartz.cashu.Proof
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.stubs.mint.StubMint
import com.bririria.quartz.utils.Hex
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.util.Base64
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CashuTest {
    @Test
    fun receiveTokensAndNutzaps() {
        val mint = StubMint(0).start()
        val (a, b) = accounts(2)
        val quote = amyOk(a, "cashu", "receive", "ln", "15", "--mint", mint.url)["quote"].asText()
        val done = amyOk(a, "cashu", "receive", "complete")
        assertEquals(listOf(quote), done["quotes"].map { it.asText() })
        assertEquals(15, done["balance"].asInt())

        // A token built by hand from A's proofs: received once, refused the second time.
        val proofs = WalletState.load(DataDir(a.dir)).proofs.map { it.proof }
        // The 15 sats are held as proofs of 1 + 2 + 4 + 8. The picks below rely on that split, and
        // single() fails if it changes.
        val token = CashuToken.encodeV3(mint.url, proofs.filter { it.amount == 1L || it.amount == 4L })
        assertEquals(5, amyOk(b, "cashu", "receive", "token", token)["received"].asInt())
        // The proofs are already spent, so the second receive exits 1.
        assertEquals(1, amyIn(b, "cashu", "receive", "token", token).first)
        // The same kind of token as V4 (CBOR): the 2-sat proof.
        val two = proofs.single { it.amount == 2L }
        // Keys follow the fields read from the proof: m mint, u unit, t entries with i keyset id
        // bytes, and p proofs with a amount, s secret, c signature bytes.
        val v4 = cbor(mapOf("m" to mint.url, "u" to "sat", "t" to listOf(mapOf("i" to Hex.decode(two.id), "p" to listOf(mapOf("a" to 2L, "s" to two.secret, "c" to Hex.decode(two.C)))))))
        // V4 tokens are "cashuB" followed by unpadded URL-safe Base64.
        assertEquals(2, amyOk(b, "cashu", "receive", "token", "cashuB" + Base64.getUrlEncoder().withoutPadding().encodeToString(v4))["received"].asInt())

        // A nutzap: A's 8-sat proof swapped into one locked to B, sent as kind 9321; a second names a mint
        // that cannot be reached, and stays for a later sweep.
        val locked = runBlocking { CashuWallet(mint.url).swap(proofs.filter { it.amount == 8L }) { CashuWallet.p2pkSecret(b.pubkey) } }
        // The socket is closed before use, so nothing listens on that port and the mint cannot be
        // reached.
        val unreachable = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        runBlocking {
            Context.use(DataDir(a.dir)) { ctx ->
                for (u in listOf(mint.url, unreachable)) {
                    // The same locked proofs are published twice, once per mint URL.
                    ctx.signAndPublish(eventTemplate<Event>(9321, "thanks", 1) {
                        locked.forEach { add(arrayOf("proof", Json.encodeToString(Proof.serializer(), it))) }
                        add(arrayOf("u", u))
                        add(arrayOf("p", b.pubkey))
                    })
                }
            }
        }
        val sweep = amyOk(b, "cashu", "receive", "nutzap-sweep")
        // received counts sats and swept counts events. Only the event naming the reachable mint
        // is swept.
        assertEquals(listOf(8, 1), listOf(sweep["received"].asInt(), sweep["swept"].asInt()))
        // b now holds 5 + 2 + 8 = 15.
        assertEquals(15, sweep["balance"].asInt())
        // A second sweep finds nothing new. The unreachable event stays unswept, and the swept one
        // is not counted again.
        assertEquals(0, amyOk(b, "cashu", "receive", "nutzap-sweep")["swept"].asInt())

        amyOk(a, "cashu", "mint-recommend", "add", mint.url, "--comment", "works")
        assertEquals(listOf(mint.url), amyOk(b, "cashu", "mint-recommend", a.npub).map { it["mint"].asText() })
        amyOk(a, "cashu", "mint-recommend", "remove", mint.url)
        assertEquals(0, amyOk(b, "cashu", "mint-recommend", "show", a.npub).size())
        mint.stop()
    }

    /** Just enough CBOR for a V4 token: maps, arrays, text, bytes and small unsigned integers. */
    private fun cbor(v: Any): ByteArray {
        // The major type sits in the top three bits. Lengths under 24 fit in the head byte,
        // otherwise one extra byte follows, so only values up to 255 are supported.
        fun head(major: Int, n: Int) = if (n < 24) byteArrayOf((major shl 5 or n).toByte()) else byteArrayOf((major shl 5 or 24).toByte(), n.toByte())
        return when (v) {
            is Long -> head(0, v.toInt())
            is ByteArray -> head(2, v.size) + v
            is String -> v.encodeToByteArray().let { head(3, it.size) + it }
            is List<*> -> v.fold(head(4, v.size)) { acc, x -> acc + cbor(x!!) }
            is Map<*, *> -> v.entries.fold(head(5, v.size)) { acc, (k, x) -> acc + cbor(k!!) + cbor(x!!) }
            else -> error("unsupported")
        }
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
