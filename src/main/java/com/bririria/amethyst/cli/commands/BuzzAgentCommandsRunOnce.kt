/*
 * Launches one child coroutine per pending job in the caller's scope and returns without waiting
 * for them. All of them share one semaphore, the done list and its mutex through runOnceJob.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.commons.model.buzz.JobView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.runOnce(
    opts: BuzzAgentCommands.Opts,
    pending: List<JobView>,
    handled: MutableSet<String>,
    ctx: Context,
    me: String,
    doneMutex: Mutex,
    done: MutableList<Map<String, Any?>>,
) {
    // Created fresh on each call, so the limit covers only this batch. opts.parallel must be at
    // least 1, or the Semaphore constructor throws.
    val sem = Semaphore(opts.parallel)
    for (job in pending) {
        // The id is recorded before launch, so it counts as handled while the job is still
        // running.
        handled += job.jobId
        // Each job gets the shared semaphore to limit how many run at once.
        launch { runOnceJob(sem, ctx, me, opts, job, doneMutex, done) }
    }
}
