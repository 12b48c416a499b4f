/*
 * Builds suspend callbacks that pass each event to MirrorWorker.observe, along with the upstream,
 * the seen-timestamp holders, the per-kind span map and the handoff channel. The Ref holders are
 * passed by reference, so every callback built over them shares the same values.
 */
package com.bririria.geode.mirror

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.accessories.SyncCoverage

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

private fun legPagedObserver(
    worker: MirrorWorker,
    up: MirrorUpstream,
    seenMin: Ref.ObjectRef<Long?>,
    seenMax: Ref.ObjectRef<Long?>,
    seenByKind: Map<Int, SyncCoverage.Span>,
    handoff: Channel<Event>,
): suspend (Event) -> Unit = { event -> MirrorWorker.observe(up, seenMin, seenMax, seenByKind, handoff, worker, event) }

/**
 * Behaves the same as legPagedObserver but uses the implicit `it` parameter.
 */
private fun legPagedPageCollector(
    worker: MirrorWorker,
    up: MirrorUpstream,
    seenMin: Ref.ObjectRef<Long?>,
    seenMax: Ref.ObjectRef<Long?>,
    seenByKind: Map<Int, SyncCoverage.Span>,
    handoff: Channel<Event>,
): suspend (Event) -> Unit = { MirrorWorker.observe(up, seenMin, seenMax, seenByKind, handoff, worker, it) }
