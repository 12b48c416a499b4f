package com.bririria.geode.mirror

import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.store.IEventStore

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

private suspend fun MirrorWorker.catchUpBatch(
    batch: List<String>,
    haveCount: Ref.IntRef,
    localStore: IEventStore,
    up: MirrorUpstream,
    exchanged: MirrorWorker.RecentIds?,
    pushed: Ref.IntRef,
) {
    // Counts every requested id, even ones the local store does not return.
    haveCount.element += batch.size
    // Load the local copies of this batch of ids and publish them to the upstream.
    val deviceSlice = localStore.query(Filter(ids = batch))
    for (e in deviceSlice) {
        // Skip events this upstream's filter does not accept.
        if (up.filter?.match(e) == false) continue
        // Recording the id before publishing lets the exchange skip it if the upstream echoes it
        // back.
        exchanged?.add(e.id)
        client.publish(e, setOf(up.url))
        pushed.element++
    }
    // Short pause between batches.
    delay(40)
}
