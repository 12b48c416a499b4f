package com.bririria.quartz.nip01Core.relay.client.auth

/**
 * Result of attempting relay AUTH, one of three outcomes.
 */
enum class AuthOutcome {
    /** No auth responder is available. */
    NO_RESPONDER,

    /** AUTH succeeded. */
    AUTHENTICATED,

    /** Authentication was refused. */
    REFUSED,
}
