/*
 * Drains a channel of catch-up events into the server's ingest for one upstream and counts each
 * insert outcome on the worker's counters. The loop ends when the channel closes or when the first
 * ingest error occurs.
 */
package com.bririria.geode.mirror

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.store.IEventStore
import com.bririria.quartz.utils.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

internal suspend fun MirrorWorker.consumeCatchUp(
    handoff: Channel<Event>,
    up: MirrorUpstream,
) {
    for (event in handoff) {
        try {
            server.ingest(event, up.trusted) { outcome -> onInsertOutcome(this, event, outcome) }
        } catch (cancelled: CancellationException) {
            // Rethrow so coroutine cancellation keeps spreading; otherwise the Throwable catch
            // below would swallow it and return normally.
            throw cancelled
        } catch (t: Throwable) {
            // Any ingest failure ends the catch-up consumer.
            Log.w("MirrorWorker", "catch-up ingest stopped for ${up.url.url}: ${t.message}")
            return
        }
    }
}

private fun onInsertOutcome(
    worker: MirrorWorker,
    event: Event,
    outcome: IEventStore.InsertOutcome,
) {
    when (outcome) {
        // Each outcome increments exactly one of the worker's three shared counters.
        IEventStore.InsertOutcome.Accepted -> worker.accepted.incrementAndGet()
        is IEventStore.InsertOutcome.Rejected -> worker.rejected.incrementAndGet()
        is IEventStore.InsertOutcome.Failed -> {
            worker.failed.incrementAndGet()
            Log.w("MirrorWorker", "store failed ${event.id}: ${outcome.reason}")
        }
    }
}
