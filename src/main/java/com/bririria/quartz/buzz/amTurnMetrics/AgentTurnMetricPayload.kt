package com.bririria.quartz.buzz.amTurnMetrics

/** Token figures of one turn, or a session's running total; any field may be unreported. */
data class TokenCounts(
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val totalTokens: Long? = null,
    val costUsd: Double? = null,
    val cacheReadTokens: Long? = null,
    val cacheWriteTokens: Long? = null,
)

/**
 * One agent turn's metrics: [turn] holds this turn's figures, [cumulative] the session's running
 * total when the harness reports one.
 */
data class AgentTurnMetricPayload(
    val harness: String,
    val timestamp: Long,
    val sessionId: String? = null,
    val turnId: String? = null,
    val model: String? = null,
    val turn: TokenCounts? = null,
    val cumulative: TokenCounts? = null,
    val deltaReliable: Boolean = false,
)
