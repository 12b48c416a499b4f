package com.bririria.amethyst.commons.model.buzz

import com.bririria.quartz.buzz.amTurnMetrics.AgentTurnMetricPayload
import com.bririria.quartz.buzz.amTurnMetrics.TokenCounts

/**
 * Rolls a flat list of agent-turn metrics up into a per-agent fleet view.
 *
 * Semantics:
 *   - agents are keyed by their identity pubkey
 *   - within an agent, turns are grouped into sessions by sessionId
 *   - the session's total is the MAX of its reported cumulative snapshots
 *     (tolerant of out-of-order delivery); sessions with no cumulative
 *     contribute the SUM of their per-turn figures, and if any of those
 *     figures came from a turn without `deltaReliable`, [unreliableDeltasSeen]
 *     is flipped on so the UI can hedge
 */
object AgentFleetAggregator {
    fun aggregate(entries: List<Pair<String, AgentTurnMetricPayload>>): AgentFleetMetrics {
        // Empty input returns the shared EMPTY instance instead of building a zero-filled result.
        if (entries.isEmpty()) return AgentFleetMetrics.EMPTY

        val all = entries.map { Entry(it.first, it.second) }
        var unreliable = false

        val agentSummaries =
            all
                .groupBy { it.agentPubKey }
                .map { (agent, agentTurns) ->
                    // Turns without a sessionId become their own single-turn session.
                    val sessions =
                        agentTurns.groupBy {
                            // The NUL prefix keeps synthetic keys from colliding with real
                            // sessionIds; without a turnId the entry's identity hash is used, so
                            // two such turns never merge.
                            it.payload.sessionId ?: "\u0000single:${it.payload.turnId ?: it.hashCode()}"
                        }
                    var agentTotals = TokenTotals.ZERO
                    for ((_, turns) in sessions) {
                        // Each session is resolved on its own, so a cumulative snapshot in one
                        // session never caps or replaces the sums of another.
                        val (sessionTotal, sessionUnreliable) = sessionTotal(turns.map { it.payload })
                        agentTotals += sessionTotal
                        // The hedge flag is fleet-wide: one unreliable session anywhere marks the
                        // whole result.
                        unreliable = unreliable || sessionUnreliable
                    }
                    AgentUsageSummary(
                        agentPubKey = agent,
                        turns = agentTurns.size,
                        sessions = sessions.size,
                        totals = agentTotals,
                        lastSeenAt = agentTurns.maxOfOrNull { it.payload.timestamp },
                        harnesses = agentTurns.map { it.payload.harness }.toSet(),
                        models = agentTurns.mapNotNull { it.payload.model }.toSet(),
                    )
                }.sortedByDescending { it.totals.costUsd }

        val sessionCount = agentSummaries.sumOf { it.sessions }
        val grandTotal = agentSummaries.fold(TokenTotals.ZERO) { acc, a -> acc + a.totals }

        return AgentFleetMetrics(
            agents = agentSummaries,
            totalTurns = all.size,
            totalSessions = sessionCount,
            grandTotals = grandTotal,
            unreliableDeltasSeen = unreliable,
        )
    }

    private class Entry(
        val agentPubKey: String,
        val payload: AgentTurnMetricPayload,
    )

    private fun sessionTotal(turns: List<AgentTurnMetricPayload>): Pair<TokenTotals, Boolean> {
        // Max of cumulative, across ALL turns. If nothing reports cumulative,
        // fall back to summing per-turn; flag the caller to hedge in the UI
        // when any of those per-turn figures is not marked reliable.
        fun sumDeltaLong(sel: (TokenCounts) -> Long?): Long {
            // Turns with no per-turn counts or a null field add 0, so a session where nobody
            // reports a field totals 0 rather than null.
            return turns.sumOf { it.turn?.let(sel) ?: 0L }
        }

        /**
         * Shared by both field helpers below, so any field falling back to unreliable deltas flags
         * the whole session.
         */
        var usedUnreliableDelta = false

        fun sessionTotalLong(sel: (TokenCounts) -> Long?): Long {
            val cumMax =
                turns
                    .mapNotNull { it.cumulative }
                    .mapNotNull { sel(it) }
                    .maxOrNull()
            // Each field resolves independently: a session can take input tokens from a cumulative
            // snapshot and still sum cost from per-turn figures if no snapshot carried cost.
            if (cumMax != null) return cumMax
            // No cumulative — if any turn without deltaReliable reports a
            // figure, we add it up anyway and just hedge. If none of the
            // turns even report this field, it naturally lands as 0.
            val anyReported = turns.any { !it.deltaReliable && it.turn?.let(sel) != null }
            if (anyReported) usedUnreliableDelta = true
            return sumDeltaLong(sel)
        }

        fun sessionTotalDouble(sel: (TokenCounts) -> Double?): Double {
            val cumMax =
                turns
                    .mapNotNull { it.cumulative }
                    .mapNotNull { sel(it) }
                    .maxOrNull()
            // Same rule as the Long variant, kept separate because sumOf and maxOrNull need a
            // concrete numeric type.
            if (cumMax != null) return cumMax
            val anyReported = turns.any { !it.deltaReliable && it.turn?.let(sel) != null }
            if (anyReported) usedUnreliableDelta = true
            return turns.sumOf { it.turn?.let(sel) ?: 0.0 }
        }

        val totals =
            TokenTotals(
                inputTokens = sessionTotalLong { it.inputTokens },
                outputTokens = sessionTotalLong { it.outputTokens },
                totalTokens = sessionTotalLong { it.totalTokens },
                costUsd = sessionTotalDouble { it.costUsd },
                cacheReadTokens = sessionTotalLong { it.cacheReadTokens },
                cacheWriteTokens = sessionTotalLong { it.cacheWriteTokens },
            )
        return totals to usedUnreliableDelta
    }
}
