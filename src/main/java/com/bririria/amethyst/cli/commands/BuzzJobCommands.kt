/*
 * Manages job requests sent to agents inside a group. A job's state is never stored: `jobs`
 * rebuilds every job by folding the group's messages, and the agent commands reuse it. `request`
 * publishes a request naming an agent, `list` and `show` read the folded jobs, and `cancel`
 * publishes a cancel event after checking who is asking and the job's state.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.amethyst.cli.commands.BuzzCommands.memberGroup
import com.bririria.amethyst.commons.model.buzz.JobView
import com.bririria.quartz.buzz.jobs.JobCancelEvent
import com.bririria.quartz.buzz.jobs.JobRequestEvent

/** `amy buzz job request|list|show|cancel`: jobs for agents, sent inside a group. */
object BuzzJobCommands {
    fun Context.jobs(gid: String): List<JobView> = JobView.fold(marmot.messages(gid))

    /**
     * Ids match by prefix: "ab12" selects the one job whose id starts with it, and zero matches or
     * several matches both fail, so the prefix must be unique.
     */
    private fun Context.job(gid: String, id: String): JobView = jobs(gid).filter { it.jobId.startsWith(id) }.singleOrNull() ?: fail("no single job '$id' in $gid")

    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int {
        val sub = rest.firstOrNull()
        val args = rest.drop(1).toTypedArray()
        return when (sub) {
            "request" ->
                groupCommand(dataDir, args) { ctx, pos ->
                    val gid = ctx.memberGroup(pos)
                    // Positionals are group, agent, then text; the request event's id becomes the
                    // job id.
                    val ev = ctx.marmot.send(gid, JobRequestEvent.build(pos.need(2, "text"), gid, ctx.requireUserHex(pos.need(1, "agent"))))
                    mapOf("job_id" to ev.id, "group_id" to gid)
                }
            "list" -> groupCommand(dataDir, args) { ctx, pos -> ctx.jobs(ctx.memberGroup(pos)) }
            "show" -> groupCommand(dataDir, args) { ctx, pos -> ctx.job(ctx.memberGroup(pos), pos.need(1, "job-id")) }
            "cancel" ->
                groupCommand(dataDir, args) { ctx, pos ->
                    val gid = ctx.memberGroup(pos)
                    val job = ctx.job(gid, pos.need(1, "job-id"))
                    // Only the account that sent the request may cancel it, and a finished job
                    // cannot be cancelled.
                    if (job.requester != ctx.signer.pubKey) fail("only the requester may cancel ${job.jobId}")
                    if (job.finished()) fail("job ${job.jobId} is already ${job.state}")
                    // The optional third positional is the reason, and an empty string is sent
                    // when it is absent.
                    ctx.marmot.send(gid, JobCancelEvent.build(job.jobId, pos.getOrElse(2) { "" }, gid))
                    mapOf("job_id" to job.jobId, "state" to JobView.CANCELLED)
                }
            else -> usage("buzz job needs one of: request|list|show|cancel")
        }
    }
}
