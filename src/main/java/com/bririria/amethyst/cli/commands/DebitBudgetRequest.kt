/*
 * Holds a budget amount and frequency until a DebitClient is supplied, then uses that client to
 * request the budget.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.experimental.clink.client.DebitClient
import com.bririria.quartz.experimental.clink.debits.DebitEvent

internal class DebitBudgetRequest(
    private val amount: Long,
    private val frequency: DebitCommands.Frequency,
) : suspend (DebitClient) -> DebitEvent {
    /**
     * requestBudget receives frequency.value, not the Frequency object itself.
     */
    override suspend fun invoke(client: DebitClient): DebitEvent = client.requestBudget(amount, frequency.value)
}
