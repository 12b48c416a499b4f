/*
 * Turns this account into an agent that answers job requests addressed to it in a group, by piping
 * each request into a shell command and publishing the outcome. `dispatch` picks the subcommand:
 * `up` handles the currently pending jobs once and prints what it did, `serve` keeps working until
 * stopped, and `doctor` only reports checks. Both running modes find work through `selectPending`,
 * which syncs the group and filters its folded job list. They hand each job to `handle`, which
 * sends an accepted event before the command runs and a completed or error event after it.
 * `runPendingJob` wraps `handle` for the loop and, under a shared mutex, removes the job from the
 * in-flight set whatever the outcome.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.usage
import com.bririria.amethyst.commons.model.buzz.JobView
import com.bririria.amethyst.cli.commands.BuzzJobCommands.jobs
import com.bririria.quartz.buzz.jobs.JobAcceptedEvent
import com.bririria.quartz.buzz.jobs.JobErrorEvent
import com.bririria.quartz.buzz.jobs.JobProgressEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs `sh -c CMD` with [input] on its stdin; both output streams are drained while it runs. */
internal suspend fun execWithInput(cmd: String, input: String): BuzzAgentCommands.ExecResult =
    withContext(Dispatchers.IO) {
        // `sh -c` hands the whole string to the shell, so `--exec` may contain pipes, redirections
        // and quoted arguments.
        val proc = ProcessBuilder("sh", "-c", cmd).start()
        coroutineScope {
            // Both readers start before any input is written; a process that fills an output pipe
            // before consuming all its stdin would otherwise stall while the writer blocks too.
            val out = async { BuzzWorkflowCommandsExecOut(proc)() }
            val err = async { BuzzWorkflowCommandsExecErr(proc)() }
            RunExecWriter(proc, input).write()
            // The exit code comes from `waitFor`, and then both reader results are awaited, so the
            // returned text holds everything the process wrote.
            BuzzAgentCommands.ExecResult(proc.waitFor(), out.await(), err.await())
        }
    }

/** The forever loop's runner for one job: handles it, prints the result, and frees its slot. */
internal suspend fun runPendingJob(ctx: Context, me: String, opts: BuzzAgentCommands.Opts, job: JobView, mutex: Mutex, inflight: MutableSet<String>) {
    try {
        Output.emit(BuzzAgentCommands.handle(ctx, me, opts, job))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures are only logged to stderr, and nothing is printed on stdout for this job;
        // any events `handle` sent before failing stay published.
        System.err.println("[agent] job ${job.jobId}: ${e.message}")
    } finally {
        // This runs in `finally` so the slot is freed on success, failure and cancellation alike,
        // and under the lock because other job coroutines change the same set.
        mutex.withLock { inflight.remove(job.jobId) }
    }
}

/** `amy buzz agent doctor|serve|up`: an agent answering job requests in a group with a command. */
object BuzzAgentCommands {
    data class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)

    /**
     * `parallel` defaults to 1 and `pollSecs` to 5. `--allow` may repeat and hold comma lists:
     * `--allow a,b --allow c` gives [a, b, c]. Blank pieces are dropped, and an empty result
     * becomes null, which admits any requester.
     */
    data class Opts(val group: String?, val exec: String?, val parallel: Int, val pollSecs: Long, val allow: List<String>?) {
        companion object {
            fun parse(args: Args) =
                Opts(
                    args.flag("--group"),
                    args.flag("--exec"),
                    args.int("--parallel") ?: 1,
                    args.long("--poll-secs") ?: 5,
                    args.flags("--allow").flatMap { it.split(',') }.filter { it.isNotBlank() }.ifEmpty { null },
                ).also { args.rejectUnknown() }
        }
    }

    /**
     * The first word selects the subcommand and the remaining words are passed on as its
     * arguments.
     */
    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int {
        val args = rest.drop(1).toTypedArray()
        return when (rest.firstOrNull()) {
            "doctor" -> DispatchDoctor(dataDir)(args)
            "serve" -> DispatchServe(dataDir)(args)
            "up" -> DispatchUp(dataDir)(args)
            else -> usage("buzz agent needs one of: doctor|serve|up")
        }
    }

    private fun Context.group(opts: Opts) = resolveGroupId(opts.group ?: usage("--group is required"))

    /**
     * Null stays null, meaning no restriction; otherwise each entry is converted with
     * `requireUserHex` before it is compared with job requesters.
     */
    private fun Context.allowed(opts: Opts) = opts.allow?.map { requireUserHex(it) }?.toSet()

    /** Requests in the group for this agent, not cancelled, accepted or handled, from an allowed requester. */
    suspend fun selectPending(ctx: Context, me: String, opts: Opts, allow: Set<String>?, exclude: Set<String>): List<JobView> {
        val gid = ctx.group(opts)
        // The group is synced first so requests that arrived since the last pass are included.
        ctx.marmot.sync(gid)
        // A job qualifies only when all four tests hold. Example: a pending job for this agent
        // whose id is already in `exclude` is skipped, as is one from a requester outside a
        // non-null `allow` set.
        return ctx.jobs(gid).filter { it.agent == me && it.state == JobView.PENDING && it.jobId !in exclude && (allow == null || it.requester in allow) }
    }

    /** Accepts the job, runs `--exec` on its request, and publishes the output (completed) or the error. */
    suspend fun handle(ctx: Context, me: String, opts: Opts, job: JobView): Map<String, Any?> {
        val gid = ctx.group(opts)
        // The accepted event goes out before the command starts, so the requester learns the job
        // was taken even if the command runs for a long time.
        ctx.marmot.send(gid, JobAcceptedEvent.build(job.jobId, gid, job.requester))
        val r = execWithInput(opts.exec ?: usage("--exec is required"), job.request)
        return if (r.exitCode == 0) {
            ctx.marmot.send(gid, JobProgressEvent.build(job.jobId, r.stdout, gid, JobView.COMPLETED))
            mapOf("job_id" to job.jobId, "state" to JobView.COMPLETED, "output" to r.stdout)
        } else {
            // A failing command with empty stderr and exit status 2 is reported as "exit code 2".
            val error = r.stderr.ifBlank { "exit code ${r.exitCode}" }
            ctx.marmot.send(gid, JobErrorEvent.build(job.jobId, error, gid, job.requester, JobView.FAILED))
            mapOf("job_id" to job.jobId, "state" to JobView.FAILED, "error" to error, "exit_code" to r.exitCode)
        }
    }

    /** Options of `up` and `serve`, which cannot run a job without `--exec`. */
    private fun runOpts(rest: Array<String>) = Opts.parse(Args(rest)).also { it.exec ?: usage("--exec is required") }

    suspend fun up(dataDir: DataDir, rest: Array<String>): Int {
        val opts = runOpts(rest)
        // `Context.use` scopes the context to this block, and the block's value becomes the exit
        // code.
        return Context.use(dataDir) { ctx ->
            ctx.marmot.syncAll()
            val me = ctx.signer.pubKey
            val done = mutableListOf<Map<String, Any?>>()
            val pending = selectPending(ctx, me, opts, ctx.allowed(opts), emptySet())
            // `coroutineScope` does not return until every coroutine started inside it has ended,
            // so `done` is complete when it is printed.
            coroutineScope { runOnce(opts, pending, mutableSetOf(), ctx, me, Mutex(), done) }
            Output.emit(mapOf("handled" to done))
            0
        }
    }

    suspend fun serve(dataDir: DataDir, rest: Array<String>): Int {
        val opts = runOpts(rest)
        return Context.use(dataDir) { ctx ->
            ctx.marmot.syncAll()
            // Exit code 0 is returned only once the forever loop's scope ends.
            coroutineScope { runForeverLoop(opts, ctx, ctx.signer.pubKey, ctx.allowed(opts), mutableSetOf()) }
            0
        }
    }

    /** Checks identity, relays, group membership, the `--exec` command and git; exit 1 if one fails. */
    suspend fun doctor(dataDir: DataDir, rest: Array<String>): Int {
        // Unlike `up` and `serve`, `--exec` is optional here; without it the exec check is
        // skipped.
        val opts = Opts.parse(Args(rest))
        val checks = mutableListOf<Map<String, Any?>>()
        fun check(name: String, ok: Boolean, detail: String?) = checks.add(mapOf("check" to name, "ok" to ok, "detail" to detail))
        // A context that cannot be built is recorded as a failed identity check, and the checks
        // that need a context are skipped while the exec and git checks still run.
        val ctx = runCatching { Context(dataDir) }.onFailure { check("identity", false, it.message) }.getOrNull()
        if (ctx != null) {
            ctx.use {
                check("identity", true, ctx.signer.pubKey)
                val relays = dataDir.relays()
                // This check passes only if at least one relay is saved and every saved relay is
                // reachable; with none saved the detail reads "none saved".
                check("relays", relays.isNotEmpty() && relays.all { ctx.client.reachable(it) }, relays.joinToString { it.url }.ifEmpty { "none saved" })
                if (opts.group != null) {
                    ctx.marmot.syncAll()
                    // A group that cannot be resolved gives a null id, which fails the check with
                    // the raw `--group` text as its detail.
                    val gid = runCatching { ctx.group(opts) }.getOrNull()
                    check("group", gid != null && ctx.marmot.isMember(gid), gid ?: opts.group)
                }
            }
        }
        opts.exec?.let { cmd ->
            val word = cmd.trim().substringBefore(' ')
            // `command -v` exits 0 only when the shell can find the word as a command or builtin.
            check("exec", execWithInput("command -v '$word'", "").exitCode == 0, word)
        }
        // Any exception while running git becomes null, which is reported as "not found".
        val git = runCatching { GitExec(".", arrayOf("--version"))() }.getOrNull()
        check("git", git?.exitCode == 0, git?.stdout?.trim() ?: "not found")
        Output.emit(checks)
        // The exit code is 0 only if every recorded check has `ok` set to true.
        return if (checks.all { it["ok"] == true }) 0 else 1
    }
}
