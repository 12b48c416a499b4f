package com.bririria.nestsclient

import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.LogLevel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.first

/**
 * Forwards the announcements of [wrapper] into this producer once its state
 * settles on `Connected`, `Closed` or `Failed`. Nothing is forwarded when
 * there is no wrapper or when the settled state is not `Connected`.
 *
 * Swallows any [Throwable] from the inner collect and logs how the collect
 * ended together with the number of forwarded announcements.
 *
 * `iter` counts the collect attempts so log lines can be told apart.
 */
private suspend fun ProducerScope<RoomAnnouncement>.collectAnnounces(
    wrapper: NestsListener?,
    iter: Ref.IntRef,
) {
    iter.element += 1
    Log.d("NestRx") { "wrapper.announces() iter=${iter.element} activeListener=${if (wrapper == null) "null" else "set"}" }
    if (wrapper == null) return
    // Suspends until the state settles; a state that stays in a non-settled value keeps this call
    // waiting.
    val stateAfterSettle =
        wrapper.state.first { it is NestsListenerState.Connected || it is NestsListenerState.Closed || it is NestsListenerState.Failed }
    // The counter is incremented on every call, including when there is no wrapper, so log lines
    // always carry a distinct attempt number.
    Log.d("NestRx") { "wrapper.announces() iter=${iter.element} inner state=${stateAfterSettle::class.simpleName}" }
    if (stateAfterSettle !is NestsListenerState.Connected) return
    val forwarded = Ref.IntRef()
    val outcome =
        runCatching {
            // Any throwable ends the collect here without reaching the producer, including a
            // failed send when the producer channel is closed.
            wrapper.announces().collect { ann ->
                forwarded.element += 1
                // The level check skips building the per-announcement message on busy streams
                // unless debug logging is on.
                if (Log.minLevel <= LogLevel.DEBUG) {
                    Log.d("NestRx") { "wrapper.announces() iter=${iter.element} emit fwd=${forwarded.element} ns=${ann.namespace}" }
                }
                send(ann)
            }
        }
    Log.w("NestRx") {
        val ending =
            outcome.exceptionOrNull()?.let { "${it::class.simpleName}: ${it.message}" }
                ?: "naturally"
        "wrapper.announces() iter=${iter.element} inner collect ended $ending fwd=${forwarded.element}"
    }
}
