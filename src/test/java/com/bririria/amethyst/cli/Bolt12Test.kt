/*
 * Drives the bolt12 commands through amyOk and amyIn with two accounts, a relay and a StubWallet.
 * It checks decoding an offer split over lines, rejecting truncated or non-minimal input, signing
 * and verifying an invoice request, storing and fetching an offer by npub, and paying a zap by
 * ndebit.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.bolt12.Bolt12
import com.bririria.quartz.bolt12.Bolt12Message
import com.bririria.quartz.bolt12.Tlv
import com.bririria.stubs.wallet.StubWallet
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Bolt12Test {
    // From the BOLT 12 test vectors: an offer with amount, description, issuer and issuer id, split with `+`.
    private val offer = "lno1pqps7sjqpgtyzm3qv4uxzmtsd3jjqer9wd3hy6tsw35k7msjzfpy7nz5yqcnygrfdej82um5wf5k2uckyypwa3eyt44h6txtxquqh7lz5djge4afgfjn7k4rgrkuag0jsd5xvxg"

    @Test
    fun decodeIntentVerifyAndZap() {
        val (a, b) = accounts(2)
        // The offer is split after 40 characters with `+`, a newline and spaces, which decode must
        // rejoin.
        val fields = amyOk(a, "bolt12", "decode", offer.substring(0, 40) + "+\n  " + offer.substring(40))["fields"]
        assertEquals("An example description", fields["offer_description"].asText())
        assertEquals(1000000, fields["offer_amount"].asLong())
        assertEquals("BOLT 12 industries", fields["offer_issuer"].asText())
        // Dropping the last three characters makes the offer malformed, and amyIn's first value is
        // expected to be 2.
        assertEquals(2, amyIn(a, "bolt12", "decode", offer.dropLast(3)).first)
        // A non-minimal amount (0005) is malformed too.
        assertEquals(2, amyIn(a, "bolt12", "decode", Bolt12Message("lno", listOf(Tlv(8, byteArrayOf(0, 5)))).encode()).first)

        val lnr = amyOk(a, "bolt12", "intent", offer, "--note", "hi")["invoice_request"].asText()
        assertTrue(amyOk(b, "bolt12", "verify", lnr)["valid"].asBoolean())
        val m = Bolt12.decode(lnr)
        // Only the bytes of record type 89 change, to "ho"; verify then gives 1, so the signature
        // must cover that record.
        val tampered = Bolt12Message("lnr", m.records.map { if (it.type == 89L) Tlv(89, "ho".encodeToByteArray()) else it }).encode()
        assertEquals(1, amyIn(b, "bolt12", "verify", tampered).first)

        amyOk(b, "bolt12", "offer", "set", offer)
        // b stored the offer, and a fetches it back by b's npub.
        assertEquals(offer, amyOk(a, "bolt12", "offer", b.npub)["offer"].asText())

        val wallet = StubWallet(relayUrl()).start()
        amyOk(a, "debit", "budget", wallet.ndebit, "100", "--frequency", "day")
        val zap = amyOk(a, "bolt12", "zap", b.npub, "21", "--note", "gm", "--ndebit", wallet.ndebit)
        assertTrue(amyOk(a, "bolt12", "verify", zap["invoice"].asText())["valid"].asBoolean())
        // The zap of 21 shows as invoice_amount 21000, a factor of 1000.
        assertEquals(21000, amyOk(a, "bolt12", "decode", zap["invoice"].asText())["fields"]["invoice_amount"].asLong())
        assertEquals(64, zap["preimage"].asText().length)
        wallet.stop()
    }

    companion object {
        /**
         * The relay is stopped once, after every test in the class.
         */
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
