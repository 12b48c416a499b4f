package com.bririria.quartz.marmot.protocolCore

/**
 * Replays a batch of candidate commits from a canonical base into a fork forest and summarises
 * it into eligible candidate branches.
 *
 * Replay fans out: many commits can be authenticated against the same parent state (forks). Each
 * commit is authenticated against every state known so far, then replayed via
 * [CandidateStateEngine.replay]. A commit that authenticates against no known state ends up
 * DEFERRED or STALE depending on its epoch; one that authenticates but fails authorization is STALE.
 */
class CandidateGraphBuilder<S>(
    private val engine: CandidateStateEngine<S>,
    private val policy: ConvergencePolicy = ConvergencePolicy.v1,
) {
    fun build(
        retainedStates: List<S>,
        canonicalStateId: String,
        canonicalAncestry: List<String>,
        commits: List<CandidateCommit>,
        witnesses: List<WitnessObservation> = emptyList(),
        canonicalTipEpoch: Long,
        passBaseEpoch: Long,
    ): CandidateGraph<S> {
        val statesById = LinkedHashMap<String, S>()
        for (state in retainedStates) statesById[engine.stateId(state)] = state

        val parentOf = HashMap<String, String>() // child -> parent
        val producedBy = HashMap<String, CandidateCommit>() // child state -> its commit
        val committerOf = HashMap<String, ByteArray>() // child state -> committer of the producing commit
        val priorityOf = HashMap<String, TipPriority>() // child state -> precomputed tip priority
        val outcomes = LinkedHashMap<String, CommitOutcome>()

        // Each pass retries only the commits that found no parent, so a commit whose parent is
        // produced later in the same batch is picked up on a following pass; the loop stops once a
        // pass places nothing or nothing is left.
        var pending = commits.toMutableList()
        var progressed: Boolean
        do {
            progressed = false
            val deferredThisPass = mutableListOf<CandidateCommit>()
            for (commit in pending) {
                // The first known state that authenticates the commit wins; statesById keeps
                // insertion order, so retained states are tried before states replayed in this
                // pass.
                val parent = statesById.values.firstOrNull { engine.authenticatesAgainst(it, commit.bytes) }
                if (parent == null) {
                    deferredThisPass.add(commit)
                    continue
                }
                // Progress counts even when the commit is then rejected, because it left the
                // pending list either way.
                progressed = true
                if (!engine.isAuthorized(parent, commit.bytes)) {
                    outcomes[commit.id] = CommitOutcome(commit.id, ConvergenceDisposition.STALE, ConvergenceCategory.AUTHORIZATION_FAILED)
                    continue
                }
                val result = engine.replay(parent, commit.bytes)
                // A failed or invalid replay adds no state, so commits built on it stay pending
                // and end up classified by epoch.
                if (result == null || !engine.resultingStateIsValid(result)) {
                    outcomes[commit.id] = CommitOutcome(commit.id, ConvergenceDisposition.STALE)
                    continue
                }
                val resultId = engine.stateId(result)
                // Adding the result right away lets later commits in the same pass use it as their
                // parent.
                statesById[resultId] = result
                parentOf[resultId] = engine.stateId(parent)
                producedBy[resultId] = commit
                engine.committerIdentity(parent, commit.bytes)?.let { committerOf[resultId] = it }
                priorityOf[resultId] = engine.tipPriority(parent, commit.bytes)
                outcomes[commit.id] =
                    CommitOutcome(commit.id, ConvergenceDisposition.ACCEPTED, resultingStateId = resultId)
            }
            pending = deferredThisPass
        } while (progressed && pending.isNotEmpty())

        // Anything left never found a parent state: classify it by epoch as stale or deferred.
        for (commit in pending) {
            // The epoch comparison decides between STALE and DEFERRED only for commits that never
            // authenticated against any known state.
            val stale = ConvergencePass.isDeferredCommitStale(canonicalTipEpoch, commit.sourceEpoch, policy)
            outcomes[commit.id] =
                CommitOutcome(
                    commit.id,
                    if (stale) ConvergenceDisposition.STALE else ConvergenceDisposition.DEFERRED,
                    if (stale) ConvergenceCategory.STALE_EPOCH else ConvergenceCategory.MISSING_HISTORY,
                )
        }

        val (branches, branchTips) =
            buildBranches(
                statesById = statesById,
                parentOf = parentOf,
                producedBy = producedBy,
                committerOf = committerOf,
                priorityOf = priorityOf,
                canonicalStateId = canonicalStateId,
                canonicalAncestry = canonicalAncestry.toSet(),
                witnesses = witnesses,
                passBaseEpoch = passBaseEpoch,
            )

        return CandidateGraph(
            branches = branches,
            outcomes = outcomes.values.toList(),
            statesById = statesById,
            parentOf = parentOf,
            producedBy = producedBy,
            branchTips = branchTips,
        )
    }

    private fun buildBranches(
        statesById: Map<String, S>,
        parentOf: Map<String, String>,
        producedBy: Map<String, CandidateCommit>,
        committerOf: Map<String, ByteArray>,
        priorityOf: Map<String, TipPriority>,
        canonicalStateId: String,
        canonicalAncestry: Set<String>,
        witnesses: List<WitnessObservation>,
        passBaseEpoch: Long,
    ): Pair<List<CandidateBranch>, Map<String, String>> {
        // A tip is a commit-produced state that no other replayed state names as its parent;
        // retained states are never tips.
        val hasChild = parentOf.values.toSet()
        val tips = producedBy.keys.filter { it !in hasChild }

        val witnessesByState =
            witnesses
                .groupBy({ it.stateId }, { it.senderAccount })
                .mapValues { it.value.toSet() }

        val branches = mutableListOf<CandidateBranch>()
        val tipsByDigest = LinkedHashMap<String, String>()
        for (tipId in tips) {
            // Walk the tip back to the canonical fork point IF the chain reaches the canonical
            // ancestry. A tip that dead-ends off-canonical (its parent was never replayed) is not
            // a tie candidate, so it is dropped here.
            val chain = mutableListOf<String>() // tip -> fork, commit-produced states only
            var cursor: String? = tipId
            var forkStateId: String? = null
            while (cursor != null) {
                // The walk stops at the first canonical-ancestry or canonical state. If parentOf
                // runs out first, forkStateId stays null and the tip is skipped.
                if (cursor in canonicalAncestry || cursor == canonicalStateId) {
                    forkStateId = cursor
                    break
                }
                chain.add(cursor)
                cursor = parentOf[cursor]
            }
            val forkId = forkStateId ?: continue
            // An empty chain means the tip is itself canonical, so there is no branch to
            // summarise.
            if (chain.isEmpty()) continue

            val forkEpoch = engine.epoch(statesById.getValue(forkId))
            val tipEpoch = engine.epoch(statesById.getValue(tipId))

            // Witnesses observed at states along the branch, grouped by the epoch each state sits at.
            val witnessesAtBranchEpoch = HashMap<Long, MutableSet<Any>>()
            for (stateId in chain) {
                // Only commit-produced states on the chain contribute witnesses; witnesses at the
                // fork state are ignored.
                val epoch = engine.epoch(statesById.getValue(stateId))
                val witnessSet = witnessesByState[stateId] ?: continue
                witnessesAtBranchEpoch.getOrPut(epoch) { LinkedHashSet() }.addAll(witnessSet)
            }

            // A tip whose committer identity is missing or not exactly 32 bytes is dropped before
            // any branch is built.
            val committer = committerOf[tipId]?.takeIf { it.size == 32 } ?: continue
            // An ineligible branch never becomes a candidate.
            val branch =
                CandidateBranch(
                    forkStateEpoch = forkEpoch,
                    tipStateEpoch = tipEpoch,
                    depth = chain.size.toLong(),
                    tipPriority = priorityOf[tipId] ?: TipPriority.ORDINARY,
                    tipCommitterIdentity = committer,
                    tipDigest = engine.commitDigest(producedBy.getValue(tipId).bytes),
                    witnessesAtBranchEpoch = witnessesAtBranchEpoch,
                )
            if (!branch.isEligible(passBaseEpoch, policy)) continue
            branches.add(branch)
            // If two tips share a digest, the later one overwrites the earlier one in this map,
            // but both branches stay in the list.
            tipsByDigest[branch.tipDigestHex] = tipId
        }
        return branches to tipsByDigest
    }
}
