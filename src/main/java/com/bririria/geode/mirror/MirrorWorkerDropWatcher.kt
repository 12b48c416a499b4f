package com.bririria.geode.mirror

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class MirrorWorkerDropWatcher<T>(
    private val prev: Ref.ObjectRef<Set<NormalizedRelayUrl>>,
    private val worker: MirrorWorker,
) : FlowCollector<Set<NormalizedRelayUrl>> {
    override suspend fun emit(value: Set<NormalizedRelayUrl>) {
        // Down subscriptions whose upstream was dropped since the last emission advance their `since` for the
        // next reconnect.
        val dropped = prev.element - value
        if (dropped.isNotEmpty()) {
            for (bucketer in worker.downSubs) if (bucketer.up.url in dropped) bucketer.advanceSinceOnReconnect()
        }
        // Stored after processing so the next emission compares against this one.
        prev.element = value
    }
}
