package com.bririria.quartz.marmot.protocolCore

/** Coarse, non-secret failure category for diagnostics and route decisions. */
enum class ConvergenceCategory {
    DUPLICATE,
    UNKNOWN_GROUP,
    /**
     * The builder sets this for unplaced commits that are judged stale by epoch.
     */
    STALE_EPOCH,
    AUTHORIZATION_FAILED,
    /**
     * The builder sets this for unplaced commits that are still deferred.
     */
    MISSING_HISTORY,
    TRANSPORT_DEFERRED,
    RESOURCE_REFUSED,
}
