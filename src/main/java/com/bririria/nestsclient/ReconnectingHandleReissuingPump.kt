package com.bririria.nestsclient

import com.bririria.nestsclient.moq.MoqObject
import com.bririria.nestsclient.moq.SubscribeHandle
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/**
 * Runs as a per-listener pump: each time a listener is supplied it reopens a subscription via
 * `opener` and forwards objects into `frames`, skipping groups an earlier handle already covered.
 */
private class ReconnectingHandleReissuingPump(
    private val opener: suspend (NestsListener) -> SubscribeHandle?,
    private val liveHandleRef: AtomicReference<SubscribeHandle?>,
    private val priorGroupWatermark: AtomicLong,
    private val frames: MutableSharedFlow<MoqObject>,
) : suspend (NestsListener?) -> Unit {
    override suspend fun invoke(listener: NestsListener?) {
        // A null listener means nothing to subscribe on; the pump returns without touching the
        // handle slot or watermark.
        if (listener == null) return
        val terminalOrConnected = listener.state.first { isTerminalOrConnected(it) }
        // Closed or Failed before ever reaching Connected ends the pump, so no subscribe is
        // attempted on a dead listener.
        if (terminalOrConnected !is NestsListenerState.Connected) return

        // Per-track retry backoff (escalates 100ms → 1s on
        // consecutive failures). Reset on every successful subscribe.
        var subscribeRetryDelayMs = 100L
        while (currentCoroutineContext().isActive) {
            // Try to (re)open the underlying handle; on failure,
            // back off and retry.
            val handle =
                try {
                    opener(listener)
                } catch (ce: CancellationException) {
                    // Cancellation must escape; swallowing it here would keep the retry loop
                    // spinning after its scope is cancelled.
                    throw ce // scope cancellation — propagate
                } catch (t: Throwable) {
                    Log.w("NestRx") {
                        "ReconnectingHandle.opener threw ${t::class.simpleName}: ${t.message} — retrying after ${subscribeRetryDelayMs}ms"
                    }
                    null
                }
            if (handle == null) {
                delay(subscribeRetryDelayMs)
                // Doubling capped at one second: 100, 200, 400, 800, then 1000 ms on every further
                // failure.
                subscribeRetryDelayMs = (subscribeRetryDelayMs * 2).coerceAtMost(1000L)
                continue
            }
            // Reset the retry backoff once a subscribe succeeds.
            subscribeRetryDelayMs = 100L
            // Publish the live handle; cleared again once its
            // objects flow ends.
            liveHandleRef.set(handle)
            Log.d("NestRx") {
                "wrapper: handle attached id=${handle.subscribeId}, starting collect"
            }

            // Per-iteration counters for the diagnostic log.
            var emittedThisIteration = 0L
            var droppedStaleThisIteration = 0L
            // Highest group seen on this handle. Published to
            // `priorGroupWatermark` only once the handle's flow
            // completes (success or error), never mid-collect.
            var handleHighestGroup = -1L
            // Used only to log the first object of each handle once.
            var firstObjectOnHandle = true
            try {
                handle.objects.collect { obj ->
                    if (obj.groupId > handleHighestGroup) handleHighestGroup = obj.groupId
                    if (firstObjectOnHandle) {
                        firstObjectOnHandle = false
                        Log.d("NestRx") {
                            "wrapper: FIRST object on handle group=${obj.groupId}"
                        }
                    }
                    // Drop objects from groups already emitted
                    // downstream by an earlier handle.
                    if (obj.groupId > priorGroupWatermark.get()) {
                        Log.d("NestRx") { "wrapper: forwarding obj g=${obj.groupId}" }
                        emittedThisIteration++
                        frames.emit(obj)
                    } else {
                        Log.d("NestRx") {
                            "wrapper: drop stale obj g=${obj.groupId} <= priorGroupWatermark=${priorGroupWatermark.get()}"
                        }
                        droppedStaleThisIteration++
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                // A flow that ends with an error is re-issued like one that ends normally.
            } finally {
                // Release the handle slot only if it still points at
                // this handle.
                if (liveHandleRef.get() == handle) {
                    liveHandleRef.set(null)
                }
                // Publish the handle's high-water group to the
                // shared watermark if it moved forward.
                if (handleHighestGroup > priorGroupWatermark.get()) {
                    priorGroupWatermark.set(handleHighestGroup)
                }
            }
            Log.w("NestRx") {
                "wrapper: handle objects flow ENDED id=${handle.subscribeId} emitted=$emittedThisIteration droppedStale=$droppedStaleThisIteration — re-issuing after 100ms"
            }
            // Fixed short pause before re-issuing after a normal end, separate from the failure
            // backoff.
            delay(100L)
        }
    }
}
