package com.bririria.nestsclient

import com.bririria.nestsclient.moq.SubscribeHandle
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/**
 * Takes the live handle out of [handleRef], cancels [pumpJob] and, if a
 * handle was live, unsubscribes it. Failures of the unsubscribe are ignored.
 */
internal suspend fun reissueUnsubscribe(
    handleRef: AtomicReference<SubscribeHandle?>,
    pumpJob: Job,
    receiver: ReconnectingHandle,
) {
    // Clearing the reference first means a concurrent caller gets null and does not unsubscribe
    // the same handle twice.
    val handle = handleRef.getAndSet(null)
    // The pump is cancelled even when no handle was live.
    pumpJob.cancel()
    if (handle == null) return
    receiver.runCatching { handle.unsubscribe() }
}
