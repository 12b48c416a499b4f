package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.commons.model.buzz.JobView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Runs one job inside its own coroutine. Holds a permit from the Semaphore
 * for the duration of [BuzzAgentCommands.handle] so the configured parallelism
 * caps how many jobs are handled at once. A failed job is recorded as a
 * "failed" result, and results are appended to [done] through a Mutex so
 * concurrent jobs don't race on the shared list.
 */
internal suspend fun runOnceJob(
    sem: Semaphore,
    ctx: Context,
    me: String,
    opts: BuzzAgentCommands.Opts,
    job: JobView,
    doneMutex: Mutex,
    done: MutableList<Map<String, Any?>>,
) {
    sem.withPermit {
        val r =
            try {
                BuzzAgentCommands.handle(ctx, me, opts, job)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the job instead of recording it as
                // failed.
                throw e
            } catch (e: Exception) {
                // A failure becomes a result entry, so one bad job does not abort the others
                // sharing the semaphore.
                mapOf<String, Any?>(
                    "job_id" to job.jobId,
                    "state" to "failed",
                    "error" to (e.message ?: "exception"),
                )
            }
        // Appending happens inside the permit, before it is released.
        doneMutex.withLock { done += r }
    }
}
