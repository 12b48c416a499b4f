/*
 * Keeps token usage summed per agent and across a fleet. TokenTotals adds field by field with
 * plus, starting from ZERO. AgentUsageSummary holds one agent's totals with its turn and session
 * counts and the harnesses and models seen, and AgentFleetMetrics bundles those summaries with
 * fleet-wide sums.
 */
package com.bririria.amethyst.commons.model.buzz

data class TokenTotals(
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
    val costUsd: Double,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
) {
    /**
     * Each of the six fields is the sum of the two operands, so a + ZERO equals a for any a.
     */
    operator fun plus(o: TokenTotals) =
        TokenTotals(
            inputTokens + o.inputTokens,
            outputTokens + o.outputTokens,
            totalTokens + o.totalTokens,
            costUsd + o.costUsd,
            cacheReadTokens + o.cacheReadTokens,
            cacheWriteTokens + o.cacheWriteTokens,
        )

    companion object {
        val ZERO = TokenTotals(0, 0, 0, 0.0, 0, 0)
    }
}

data class AgentUsageSummary(
    val agentPubKey: String,
    val turns: Int,
    val sessions: Int,
    val totals: TokenTotals,
    val lastSeenAt: Long?,
    val harnesses: Set<String>,
    val models: Set<String>,
)

data class AgentFleetMetrics(
    val agents: List<AgentUsageSummary>,
    val totalTurns: Int,
    val totalSessions: Int,
    val grandTotals: TokenTotals,
    val unreliableDeltasSeen: Boolean,
) {
    companion object {
        val EMPTY = AgentFleetMetrics(emptyList(), 0, 0, TokenTotals.ZERO, false)
    }
}
