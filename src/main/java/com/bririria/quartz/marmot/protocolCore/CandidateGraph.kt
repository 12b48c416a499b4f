package com.bririria.quartz.marmot.protocolCore

/**
 * The result of one replay pass: candidates replayed from a canonical snapshot, forming a fork
 * forest, then summarised into tie branches.
 */
class CandidateGraph<S>(
    val branches: List<CandidateBranch>,
    val outcomes: List<CommitOutcome>,
    /** All states the pass produced, keyed by state id (canonical + every candidate-derived state). */
    val statesById: Map<String, S>,
    /** child state id -> parent state id, for every replayed candidate. */
    val parentOf: Map<String, String> = emptyMap(),
    /** state id -> the candidate commit that produced it (the epoch-advancing commit). */
    val producedBy: Map<String, CandidateCommit> = emptyMap(),
    /** tip digest hex -> tip state id, resolved by [CandidateGraphBuilder]. */
    val branchTips: Map<String, String> = emptyMap(),
)
