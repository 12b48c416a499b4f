package com.bririria.quartz.marmot.protocolCore

/**
 * Protocol-specific plumbing for the convergence algorithm, abstracted so the replay pass and the
 * fork graph can be written once and unit-tested with a fake algebra.
 */
interface CandidateStateEngine<S> {
    fun stateId(state: S): String

    fun epoch(state: S): Long

    /** True iff this commit authenticates against the given state. */
    fun authenticatesAgainst(
        state: S,
        commit: ByteArray,
    ): Boolean

    /** Replays the commit on top of the state. Null if replay is unavailable. */
    fun replay(
        state: S,
        commit: ByteArray,
    ): S?

    /** Committer identity used for branch eligibility. */
    fun committerIdentity(
        parent: S,
        commit: ByteArray,
    ): ByteArray?

    /** Whether the committer is authorized as of the parent state. */
    fun isAuthorized(
        parent: S,
        commit: ByteArray,
    ): Boolean

    /**
     * Replay records this against the child state, and tips without an entry fall back to
     * ORDINARY.
     */
    fun tipPriority(
        parent: S,
        commit: ByteArray,
    ): TipPriority

    /**
     * When this returns false, the replay result is discarded and the commit becomes STALE with no
     * category.
     */
    fun resultingStateIsValid(resulting: S): Boolean

    /**
     * The digest of the tip commit identifies its branch, and its hex form keys the graph's
     * branchTips.
     */
    fun commitDigest(commit: ByteArray): ByteArray
}
