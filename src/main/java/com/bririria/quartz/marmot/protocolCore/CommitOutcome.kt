package com.bririria.quartz.marmot.protocolCore

/** The classification of a single candidate commit after a pass. */
class CommitOutcome(
    val commitId: String,
    val disposition: ConvergenceDisposition,
    val category: ConvergenceCategory? = null,
    /** For ACCEPTED, the resulting state id. */
    val resultingStateId: String? = null,
)
