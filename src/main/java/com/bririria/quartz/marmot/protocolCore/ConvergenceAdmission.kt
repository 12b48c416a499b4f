package com.bririria.quartz.marmot.protocolCore

/** Whether an incoming commit should be admitted as a convergence candidate. */
enum class ConvergenceAdmission {
    /** Not a replayable convergence candidate. */
    NOT_A_CANDIDATE,

    /** New evidence. */
    ADMITTED,

    /** Already seen. */
    DUPLICATE,
}
