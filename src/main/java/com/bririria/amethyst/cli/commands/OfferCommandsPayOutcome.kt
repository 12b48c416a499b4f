package com.bririria.amethyst.cli.commands

import com.bririria.quartz.experimental.clink.client.DebitClient
import com.bririria.quartz.experimental.clink.debits.DebitEvent

/** Pays the invoice through the given client, leaving the remaining options at their defaults. */
class OfferCommandsPayOutcome(
    private val bolt11: String,
    private val amount: Long?,
) {
    /**
     * A null amount is passed through unchanged; the client decides how it is handled.
     */
    suspend operator fun invoke(client: DebitClient): DebitEvent = client.payInvoice(bolt11, amount)
}
