/*
 * Checks debit and offer commands against a StubWallet that starts with 1000: reading debit and
 * offer info, paying invoices within a weekly budget, requesting and paying offers, and
 * discovering an offer from a profile.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.stubs.wallet.StubWallet
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClinkTest {
    @Test
    fun debitsAndOffers() {
        val (a) = accounts(1)
        val wallet = StubWallet(relayUrl(), 1000).start()
        assertEquals(wallet.key.pubKey, amyOk(a, "debit", "info", wallet.ndebit)["pubkey"].asText())
        assertEquals("coffee", amyOk(a, "offer", "info", wallet.noffer)["id"].asText())
        // An noffer given to debit info is expected to give 2.
        assertEquals(2, amyIn(a, "debit", "info", wallet.noffer).first)

        // With no budget set yet, the pay is expected to give 1.
        assertEquals(1, amyIn(a, "debit", "pay", wallet.ndebit, "lnbc100n1x").first)
        amyOk(a, "debit", "budget", wallet.ndebit, "50", "--frequency", "week")
        assertEquals("10", amyOk(a, "debit", "pay", wallet.ndebit, "lnbc100n1x")["amount_sats"].asText())
        // This second invoice is refused under the budget of 50 per week.
        assertEquals(1, amyIn(a, "debit", "pay", wallet.ndebit, "lnbc500n1y").first)

        val invoice = amyOk(a, "offer", "request", wallet.noffer, "--amount", "7")["bolt11"].asText()
        // The wallet records the issued invoice at the requested 7.
        assertEquals(7L, wallet.issued[invoice])
        val paid = amyOk(a, "offer", "pay", wallet.noffer, "--ndebit", wallet.ndebit)
        assertEquals(64, paid["preimage"].asText().length)
        assertEquals(listOf(10L, 21L), wallet.payments.map { it.second })
        // 1000 − 10 − 21 = 969.
        assertEquals(969, wallet.balanceSats.toInt())

        // Publishes a kind 0 profile that carries the noffer, at created_at 1, so discover can
        // find it by a's npub.
        runBlocking { Context.use(DataDir(a.dir)) { it.signAndPublish(eventTemplate<Event>(0, """{"name":"a","noffer":"${wallet.noffer}"}""", 1)) } }
        val found = amyOk(a, "offer", "discover", a.npub)
        assertEquals(listOf(a.pubkey, wallet.noffer, wallet.key.pubKey), listOf(found["pubkey"], found["noffer"], found["offer"]["pubkey"]).map { it.asText() })
        wallet.stop()
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
