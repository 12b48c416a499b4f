package com.bririria.nestsclient

import com.bririria.nestsclient.audio.AudioCapture
import com.bririria.nestsclient.audio.NestMoqLiteBroadcaster
import com.bririria.nestsclient.audio.OpusEncoder
import com.bririria.nestsclient.moq.lite.MoqLiteHangCatalog
import com.bririria.nestsclient.moq.lite.MoqLitePublisherHandle
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Persists across parks/wakes and version swaps. Owns its own pump
 * coroutine, which collects [activeSpeaker] with `collectLatest`,
 * so each new [NestsSpeaker] cancels and replaces the previous
 * iteration.
 *
 * Selects between two broadcaster implementations per iteration:
 *
 * - **Hot-swap path** picked when the speaker is both
 *   [HotSwappablePublisherSource] and [NestsSpeakerLite]. The first
 *   iteration builds a [NestMoqLiteBroadcaster]; capture and Opus
 *   encoder start exactly once. Subsequent iterations call
 *   [NestMoqLiteBroadcaster.swapPublisher] so capture and encoder
 *   survive the relay rotation.
 *
 * - **Legacy path** picked for any speaker that doesn't implement
 *   both interfaces. Calls [NestsSpeaker.startBroadcasting] on each
 *   iteration and keeps the returned handle until the iteration is
 *   cancelled.
 *
 * Lifecycle:
 *
 *  - The pump's [kotlinx.coroutines.flow.collectLatest] cancels
 *    the in-flight iteration on every value push. The legacy arm
 *    closes its handle on cancellation; the hot-swap broadcaster
 *    stays alive for the next swap.
 *  - [close] sets [closed], cancels [pumpJob] and tears down the
 *    catalog publisher, the hot-swap broadcaster and the live
 *    legacy handle, then calls [onClose].
 *  - [closed] is checked after each newly opened publisher or
 *    handle arrives, so one that lands at close-time is closed
 *    instead of re-igniting a broadcaster.
 */
internal class ReissuingBroadcastHandle(
    private val activeSpeaker: StateFlow<NestsSpeaker?>,
    private val scope: CoroutineScope,
    private val captureFactory: () -> AudioCapture,
    private val encoderFactory: () -> OpusEncoder,
    private val broadcastConfig: AudioBroadcastConfig,
    private val onLevel: (Float) -> Unit,
    private val onClose: (ReissuingBroadcastHandle) -> Unit,
) : BroadcastHandle {
    @Volatile private var desiredMuted: Boolean = false

    override val isMuted: Boolean get() = desiredMuted

    @Volatile
    private var closed: Boolean = false

    /**
     * Hot-swap arm, held only when the speaker implements
     * [HotSwappablePublisherSource] + [NestsSpeakerLite]. Once
     * built on the first iteration, every subsequent iteration
     * calls [NestMoqLiteBroadcaster.swapPublisher] instead of
     * spawning a new broadcaster, so capture and codec survive the
     * relay rotation.
     */
    @Volatile private var hotSwapBroadcaster: NestMoqLiteBroadcaster? = null

    /**
     * The catalog publisher (`catalog.json` track) for the
     * hot-swap arm. Replaced on every hot-swap iteration whose
     * catalog open succeeds; closed and cleared in [close].
     */
    @Volatile private var hotSwapCatalogPublisher: MoqLitePublisherHandle? = null

    /**
     * Active legacy-path broadcast handle (set by
     * [runLegacyIteration] on every legacy iteration). Used by
     * [setMuted] to forward state changes through to the live
     * broadcast. Stays null when the [hotSwapBroadcaster] arm is
     * driving the audio.
     */
    private val liveHandle = AtomicReference<BroadcastHandle?>(null)

    /** Pump driver. `null` until [start] is called. */
    private var pumpJob: Job? = null

    /**
     * Spawns the pump, which runs one broadcast iteration per
     * active speaker.
     */
    fun start() {
        pumpJob =
            scope.launch {
                activeSpeaker.collectLatest { sp ->
                    if (closed) return@collectLatest
                    if (sp == null) {
                        // Park: the hot-swap broadcaster is kept,
                        // so the next hot-swap-capable speaker
                        // rebinds the existing pipeline via
                        // `swapPublisher` rather than rebuilding
                        // from scratch.
                        return@collectLatest
                    }
                    // A speaker must implement both interfaces to take the hot-swap arm. Anything
                    // else, including a Lite speaker that is not hot-swappable, takes the legacy
                    // arm.
                    if (sp is HotSwappablePublisherSource && sp is NestsSpeakerLite) {
                        runHotSwapIteration(sp)
                    } else {
                        runLegacyIteration(sp)
                    }
                }
            }
    }

    /**
     * Hot-swap arm: open a new publisher continuing the outgoing
     * publisher's sequence, ensure the broadcaster is running,
     * swap the broadcaster's publisher, open a fresh catalog
     * publisher, then idle until cancellation (signalled by the
     * pump's `collectLatest` on the next speaker push, or [close]).
     *
     * On the first call, this builds and starts the
     * [NestMoqLiteBroadcaster]. On every subsequent call the
     * capture/encoder stay live and only the publisher changes.
     */
    private suspend fun runHotSwapIteration(hotSwap: HotSwappablePublisherSource) {
        // The new publisher starts at the outgoing publisher's
        // next sequence, read BEFORE opening the new publisher.
        // On the first iteration there's no outgoing publisher,
        // so the new relay starts at 0.
        val startSequence = hotSwapBroadcaster?.currentPublisher?.nextSequence ?: 0L
        val newPublisher =
            try {
                hotSwap.openPublisherForHotSwap(broadcastName = "audio/data", startSequence = startSequence)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                return
            }
        // close may have run while openPublisherForHotSwap was suspended. Without this check the
        // publisher would leak, or a broadcaster would be built after close had already torn
        // everything down.
        if (closed) {
            runCatching { newPublisher.close() }
            return
        }
        val existing = hotSwapBroadcaster
        if (existing == null) {
            val capture = captureFactory()
            val enc = encoderFactory()
            val newBroadcaster =
                NestMoqLiteBroadcaster(
                    capture = capture,
                    encoder = enc,
                    publisher = newPublisher,
                    scope = scope,
                    50,
                )
            // If start throws, the broadcaster is stopped (releasing capture and encoder), the
            // fresh publisher is closed and hotSwapBroadcaster stays null, so the next iteration
            // tries to build a broadcaster again from startSequence 0.
            try {
                newBroadcaster.start(
                    onFatal = {
                        // Broadcaster surfaced a terminal
                        // error; let the speaker report it.
                        runCatching { hotSwap.reportBroadcastTerminalFailure() }
                    },
                    onAudioLevel = onLevel,
                )
            } catch (t: Throwable) {
                runCatching { newBroadcaster.stop() }
                runCatching { newPublisher.close() }
                if (t is CancellationException) throw t
                return
            }
            // Apply any in-flight mute the caller
            // requested before the broadcaster came
            // up (the [ReissuingBroadcastHandle.setMuted]
            // path on this handle).
            if (desiredMuted) newBroadcaster.setMuted(true)
            // The field is set only after start succeeds, so close never sees a broadcaster that
            // failed to start.
            hotSwapBroadcaster = newBroadcaster
        } else {
            // swapPublisher hands back the outgoing publisher, which is closed only after the
            // broadcaster has moved to the new one, so frames never go to a closed publisher.
            val old = existing.swapPublisher(newPublisher)
            // Forward the current mute state to the
            // broadcaster on its new publisher.
            existing.setMuted(desiredMuted)
            if (old != null) runCatching { old.close() }
        }
        // Tell the speaker we're broadcasting, with the
        // current mute state.
        hotSwap.reportBroadcasting(muted = desiredMuted)

        // Open a fresh `catalog.json` publisher for this
        // iteration. It is opened BEFORE the previous one is
        // closed, so a failed open keeps the previous catalog
        // publisher in place.
        val catalogPayload =
            MoqLiteHangCatalog
                .opus48kJsonBytes("audio/data", broadcastConfig.channelCount)
        // The prior publisher is captured before the open suspends, so the one that gets retired
        // is the one that was installed before this iteration.
        val priorCatalogPublisher = hotSwapCatalogPublisher
        val newCatalogPublisher: MoqLitePublisherHandle? =
            try {
                hotSwap.openPublisherForHotSwap(broadcastName = "catalog.json")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Soft-fail the catalog publisher. The
                // audio side stays alive.
                null
            }
        // As above, a catalog publisher that lands after close is closed, not installed.
        if (closed) {
            newCatalogPublisher?.let { runCatching { it.close() } }
            return
        }
        if (newCatalogPublisher != null) {
            // Send the catalog to every new subscriber;
            // failures are ignored.
            newCatalogPublisher.setOnNewSubscriber {
                runCatching {
                    newCatalogPublisher.send(catalogPayload)
                    newCatalogPublisher.endGroup()
                }
            }
            // The new catalog publisher is installed before the prior one is closed, so there is
            // always at least one catalog publisher.
            hotSwapCatalogPublisher = newCatalogPublisher
            if (priorCatalogPublisher != null) {
                // Retire the previous catalog publisher now
                // that the new one is installed.
                runCatching { priorCatalogPublisher.close() }
            }
        }

        // Idle until the pump cancels this iteration (next
        // speaker push or [close]). The broadcaster keeps
        // running; [close] stops it.
        awaitCancellation()
    }

    /**
     * Legacy arm: for speakers that don't implement both
     * [HotSwappablePublisherSource] and [NestsSpeakerLite].
     * Each iteration calls [NestsSpeaker.startBroadcasting]
     * and keeps the returned handle until the iteration is
     * cancelled.
     */
    private suspend fun runLegacyIteration(sp: NestsSpeaker) {
        val handle =
            try {
                sp.startBroadcasting(onAudioLevel = onLevel)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // A failed start yields null and returns, leaving this speaker silent until the
                // next push.
                null
            } ?: return
        // This closes a handle that arrives after close, for the same race as on the hot-swap arm.
        if (closed) {
            runCatching { handle.close() }
            return
        }
        // A mute requested while startBroadcasting was suspended is applied here. Without it, the
        // new handle would start unmuted.
        if (desiredMuted) {
            runCatching { handle.setMuted(true) }
        }
        liveHandle.set(handle)
        // Only the cancellation path gets here. The handle is cleared only if it is still the
        // current one, so a later handle is never dropped by mistake.
        try {
            // Idle until cancelled, then release the handle.
            awaitCancellation()
        } catch (t: Throwable) {
            // The identity check leaves any handle set by a later iteration in place.
            if (liveHandle.get() === handle) liveHandle.set(null)
            runCatching { handle.close() }
            throw t
        }
    }

    /**
     * Records the desired mute state and forwards it to whichever
     * arm is active. The hot-swap arm reads [desiredMuted] on
     * every swap iteration so re-ignites preserve the toggle. The
     * legacy arm forwards directly to the live [BroadcastHandle].
     */
    override suspend fun setMuted(muted: Boolean) {
        if (closed) return
        // The desired state is recorded before forwarding, so a broadcaster or handle that comes
        // up later picks it up.
        desiredMuted = muted
        hotSwapBroadcaster?.setMuted(muted)
        // A failure on the legacy handle is ignored, so the recorded state stays what the caller
        // asked for.
        liveHandle.get()?.let { runCatching { it.setMuted(muted) } }
    }

    /**
     * Terminal close. Sets [closed] (so an in-flight iteration
     * drops whatever it opens next), cancels the pump, then closes
     * the catalog publisher, stops the hot-swap broadcaster and
     * closes the live legacy handle, ignoring their failures.
     * Idempotent via [closed].
     */
    override suspend fun close() {
        // The flag is set before any suspension or teardown, so iterations still opening something
        // will close it themselves.
        if (closed) return
        closed = true
        // Cancelling the pump cancels the active iteration;
        // the legacy arm closes its own handle on the way out.
        pumpJob?.cancel()
        // Close the catalog publisher before the audio side.
        hotSwapCatalogPublisher?.let { runCatching { it.close() } }
        hotSwapCatalogPublisher = null
        // The hot-swap broadcaster outlives its iterations, so
        // it is stopped here.
        hotSwapBroadcaster?.let { runCatching { it.stop() } }
        hotSwapBroadcaster = null
        // getAndSet makes sure the handle is claimed once, racing with the legacy arm's own
        // cleanup. If both run, close may be called twice on the same handle, and each call is
        // wrapped in runCatching.
        liveHandle.getAndSet(null)?.let { runCatching { it.close() } }
        // onClose runs last, after every resource has been released.
        onClose(this)
    }
}
