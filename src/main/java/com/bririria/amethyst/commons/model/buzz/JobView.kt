/*
 * Folds job events into one JobView per request. fold first seeds a PENDING view for every
 * JobRequestEvent. It then replays all events by creation time, matching each to a job through its
 * e tag. Accepted, progress and error events move the state only when signed by the request's
 * target, and cancel events only when signed by the requester. Once finished() holds, a job
 * ignores all later events.
 */
package com.bririria.amethyst.commons.model.buzz

import com.bririria.quartz.buzz.jobs.JobAcceptedEvent
import com.bririria.quartz.buzz.jobs.JobCancelEvent
import com.bririria.quartz.buzz.jobs.JobErrorEvent
import com.bririria.quartz.buzz.jobs.JobProgressEvent
import com.bririria.quartz.buzz.jobs.JobRequestEvent
import com.bririria.quartz.nip01Core.core.Event

/** One job request and where it stands, folded from its request, accepted, progress, error and cancel events. */
data class JobView(
    val jobId: String,
    val requester: String,
    val agent: String?,
    val request: String,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    val output: String? = null,
    val error: String? = null,
) {
    /**
     * Completed, failed and cancelled are the end states; fold skips any event aimed at a job for
     * which this is true.
     */
    fun finished() = state == COMPLETED || state == FAILED || state == CANCELLED

    companion object {
        const val PENDING = "pending"
        const val ACCEPTED = "accepted"
        const val RUNNING = "running"
        const val COMPLETED = "completed"
        const val FAILED = "failed"
        const val CANCELLED = "cancelled"

        /** Every request among [events], oldest first; later events of a finished job change nothing. */
        fun fold(events: List<Event>): List<JobView> {
            // Insertion order is kept, so the returned list follows request creation time; the
            // stable sort keeps input order for requests of the same second.
            val jobs = LinkedHashMap<String, JobView>()
            events.filterIsInstance<JobRequestEvent>().sortedBy { it.createdAt }.forEach {
                jobs[it.id] = JobView(it.id, it.pubKey, it.target(), it.request(), PENDING, it.createdAt, it.createdAt)
            }
            for (e in events.sortedBy { it.createdAt }) {
                // Events without an e tag, or pointing at an unknown or finished job, are passed
                // by; an event of any other type that does match falls to the else branch and
                // leaves the job as it is.
                val ref = e.tagValue("e") ?: continue
                val job = jobs[ref]?.takeIf { !it.finished() } ?: continue
                jobs[ref] =
                    when (e) {
                        is JobAcceptedEvent -> if (e.pubKey == job.agent) job.copy(state = ACCEPTED) else job
                        is JobProgressEvent ->
                            if (e.pubKey != job.agent) job else if (e.status() == COMPLETED) job.copy(state = COMPLETED, output = e.content) else job.copy(state = RUNNING, output = e.content)
                        is JobErrorEvent -> if (e.pubKey == job.agent) job.copy(state = FAILED, error = e.error()) else job
                        is JobCancelEvent -> if (e.pubKey == job.requester) job.copy(state = CANCELLED, error = e.reason().ifEmpty { null }) else job
                        else -> job
                    }.let { if (it !== job) it.copy(updatedAt = e.createdAt) else it }
            }
            return jobs.values.toList()
        }
    }
}
