package com.bririria.amethyst.cli

import com.bririria.amethyst.cli.commands.cashu.CashuWallet
import com.bririria.amethyst.cli.commands.cashu.WalletState
import com.bririria.quartz.cashu.CashuToken
import com.bririria.quartz.cashu.Proof
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.stubs.mint.StubMint
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CashuTest {
    @Test
    fun receiveTokensAndNutzaps() {
        val mint = StubMint(0).start()
        val (a, b) = accounts(2)
        val quote = amyOk(a, "cashu", "receive", "ln", "13", "--mint", mint.url)["quote"].asText()
        val done = amyOk(a, "cashu", "receive", "complete")
        assertEquals(listOf(quote), done["quotes"].map { it.asText() })
        assertEquals(13, done["balance"].asInt())

        // A token built by hand from A's proofs: received once, refused the second time.
        val proofs = WalletState.load(DataDir(a.dir)).proofs.map { it.proof }
        val token = CashuToken.encodeV3(mint.url, proofs.filter { it.amount != 8L })
        assertEquals(5, amyOk(b, "cashu", "receive", "token", token)["received"].asInt())
        assertEquals(1, amyIn(b, "cashu", "receive", "token", token).first)

        // A nutzap: A's 8-sat proof swapped into one locked to B, sent as kind 9321.
        val locked = runBlocking { CashuWallet(mint.url).swap(proofs.filter { it.amount == 8L }) { CashuWallet.p2pkSecret(b.pubkey) } }
        runBlocking {
            Context.use(DataDir(a.dir)) { ctx ->
                ctx.signAndPublish(eventTemplate<Event>(9321, "thanks", 1) {
                    locked.forEach { add(arrayOf("proof", Json.encodeToString(Proof.serializer(), it))) }
                    add(arrayOf("u", mint.url))
                    add(arrayOf("p", b.pubkey))
                })
            }
        }
        val sweep = amyOk(b, "cashu", "receive", "nutzap-sweep")
        assertEquals(8, sweep["received"].asInt())
        assertEquals(13, sweep["balance"].asInt())
        assertEquals(0, amyOk(b, "cashu", "receive", "nutzap-sweep")["swept"].asInt())

        amyOk(a, "cashu", "mint-recommend", "add", mint.url, "--comment", "works")
        assertEquals(listOf(mint.url), amyOk(b, "cashu", "mint-recommend", a.npub).map { it["mint"].asText() })
        amyOk(a, "cashu", "mint-recommend", "remove", mint.url)
        assertEquals(0, amyOk(b, "cashu", "mint-recommend", "show", a.npub).size())
        mint.stop()
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
