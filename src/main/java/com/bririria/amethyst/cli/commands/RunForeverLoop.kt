package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Forever loop with concurrent dispatch. Each iteration:
 *   1. Counts the free worker slots (`--parallel` minus currently-running ids).
 *   2. Fills the free slots with *new* pending jobs (skipping
 *      handled-this-process and currently-running ids).
 *   3. Launches each new job as its own coroutine, tracking its id in the
 *      in-flight set guarded by a Mutex.
 *   4. Sleeps `pollSecs` regardless of whether jobs were dispatched or the
 *      poll failed.
 */
internal suspend fun CoroutineScope.runForeverLoop(
    opts: BuzzAgentCommands.Opts,
    ctx: Context,
    me: String,
    allow: Set<String>?,
    handled: MutableSet<String>,
) {
    val inflight = mutableSetOf<String>()
    val mutex = Mutex()
    while (true) {
        try {
            // A snapshot is taken so the slot count and exclusion set come from one consistent
            // view while running jobs remove their ids.
            val inflightSnapshot = mutex.withLock { inflight.toSet() }
            val slots = opts.parallel - inflightSnapshot.size
            if (slots > 0) {
                val newPending =
                    BuzzAgentCommands.selectPending(ctx, me, opts, allow, handled + inflightSnapshot).take(slots)
                for (job in newPending) {
                    // Marked handled before launch, so a job is never retried by this process even
                    // if it fails.
                    handled.add(job.jobId)
                    mutex.withLock { inflight.add(job.jobId) }
                    launch {
                        runPendingJob(ctx, me, opts, job, mutex, inflight)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stopping the scope ends the loop instead of being logged
            // as a poll error.
            throw e
        } catch (e: Exception) {
            System.err.println("[agent] poll error: ${e.message} — retrying in ${opts.pollSecs}s")
        }
        delay(opts.pollSecs * 1000L)
    }
}
