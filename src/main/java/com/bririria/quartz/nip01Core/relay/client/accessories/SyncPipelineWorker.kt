package com.bririria.quartz.nip01Core.relay.client.accessories

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive

/**
 * One worker in the sync pipeline. Pulls (streams in) batches of ids from its [idBatches]
 * channel, fetches the full events for each batch with [fetchByIds], and hands every event
 * to [deliver]. Runs until [idBatches] is closed and drained.
 */
suspend fun CoroutineScope.syncPipelineWorker(
    idBatches: Channel<List<String>>,
    client: INostrClient,
    relay: NormalizedRelayUrl,
    idleTimeoutMs: Long,
    deliver: suspend (Event) -> Unit,
) {
    // Iterating the channel suspends until a batch arrives and ends only once the channel is
    // closed and every queued batch is taken, so several workers can share one channel.
    for (batch in idBatches) {
        // Checks for cancellation between batches, so a cancelled scope stops before starting
        // another fetch.
        coroutineContext.ensureActive()
        for (event in client.fetchByIds(relay, batch, idleTimeoutMs)) {
            deliver(event)
        }
    }
}
