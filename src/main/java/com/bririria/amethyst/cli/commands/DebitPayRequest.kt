/*
 * Holds a BOLT11 invoice and an optional amount until a DebitClient is supplied, then uses that
 * client to pay the invoice.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.experimental.clink.client.DebitClient
import com.bririria.quartz.experimental.clink.debits.DebitEvent

internal class DebitPayRequest(
    private val bolt11: String,
    private val amount: Long?,
) : suspend (DebitClient) -> DebitEvent {
    override suspend fun invoke(client: DebitClient): DebitEvent = client.payInvoice(bolt11, amount)
}
