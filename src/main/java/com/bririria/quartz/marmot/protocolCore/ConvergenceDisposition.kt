package com.bririria.quartz.marmot.protocolCore

/** Classification of a single observed candidate commit after a convergence pass. */
enum class ConvergenceDisposition {
    /** Consumed into a resulting state -- may be on the winning or a losing branch. */
    ACCEPTED,

    /** Valid but not yet placeable; retained for later reconciliation. */
    DEFERRED,

    /** Rejected because it cannot apply to the current canonical state. */
    STALE,

    /** Previously applied but now proven invalid. */
    INVALIDATED,
}
