/*
 * Runs one fast, time-gated drain of a relay subscription for a crawl group and returns the result
 * of persisting the events it collected. It opens a subscription whose listener feeds an unbounded
 * event channel, a conflated activity channel, two timestamp counters and a completion deferred,
 * then waits up to the configured fast timeout for that deferred. A completion leads to telemetry,
 * failure classification, timing sums and optional pagination. A timeout either hands the open
 * subscription and its channels to a background parked drain, or closes it and keeps whatever
 * arrived. Per-run counters and the shared sets are updated on each path.
 */
package com.bririria.quartz.experimental.graperank

import com.bririria.quartz.experimental.graperank.GrapeRankCrawler.CrawlRun
import com.bririria.quartz.experimental.graperank.GrapeRankCrawler.RelayTelemetry
import com.bririria.quartz.experimental.graperank.GrapeRankCrawler.SlowestUnit
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.accessories.DrainFailure
import com.bririria.quartz.nip01Core.relay.client.single.newSubId
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.concurrent.ConcurrentMap
import com.bririria.quartz.utils.concurrent.ConcurrentSet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

internal class FastDrainGated(
    private val run: CrawlRun,
    private val subRelay: NormalizedRelayUrl,
    private val permitMark: ValueTimeMark,
    private val crawler: GrapeRankCrawler,
    private val groupFilters: List<Filter>,
    private val slowestOut: AtomicReference<SlowestUnit?>,
    private val notAnswered: ConcurrentSet<NormalizedRelayUrl>,
    private val failures: ConcurrentMap<NormalizedRelayUrl, DrainFailure>,
    private val background: Boolean,
) {
    suspend operator fun invoke(): List<Pair<NormalizedRelayUrl, Event>> {
        // Records the time elapsed since permitMark, taken before the subscription is opened.
        run.telemetry.recordPermitWait(
            subRelay,
            permitMark.elapsedNow().inWholeMilliseconds,
        )
        val subId = newSubId()
        // Completes with the reason the subscription ended.
        val done = CompletableDeferred<String?>()
        val unitEvents = Channel<Pair<NormalizedRelayUrl, Event>>(Channel.UNLIMITED)
        // Conflated: only the most recent tick is kept.
        val activity = Channel<Unit>(Channel.CONFLATED)
        // Offsets of the first and last event from mark, -1 until one arrives.
        val mark = TimeSource.Monotonic.markNow()
        val firstEvt = AtomicLong(-1L)
        val lastEvt = AtomicLong(-1L)
        val listener =
            FastDrainListener(
                unitEvents,
                activity,
                mark,
                firstEvt,
                lastEvt,
                done,
            )

        crawler.client.subscribe(
            subId = subId,
            filters = mapOf(subRelay to groupFilters),
            listener = listener,
        )
        // Null here means the fast window elapsed before the listener completed done; otherwise
        // quick holds the end reason, such as "eose".
        val quick = withTimeoutOrNull(crawler.config.timeoutMs) { done.await() }
        if (quick == null) {
            run.burnedFastWindow.incrementAndGet()
            GrapeRankCrawler.bumpSlowest(
                slowestOut,
                subRelay,
                mark.elapsedNow().inWholeMilliseconds,
                "parked",
            )
            notAnswered.add(subRelay) // provisional: not (yet) answered in the fast window
            val bg = run.bgScope
            // Parking needs both a background scope and a park timeout longer than the fast one.
            // With timeoutMs 5000 and parkTimeoutMs 20000 the drain parks, while equal values fall
            // through to the forced close below.
            if (bg != null && crawler.config.parkTimeoutMs > crawler.config.timeoutMs) {
                // Parked: keep the subscription open and finish the drain in the background.
                if (!background) run.parkedInFlight.incrementAndGet()
                // The parked drain receives the subscription id, both channels and done, so it
                // owns the still-open subscription from here on, and this call returns an empty
                // list.
                bg.launch {
                    FastDrainParked(
                        crawler, mark, subRelay, groupFilters, run, background, done, activity, unitEvents, subId,
                    )()
                }
                return emptyList()
            }
            // No room to park: close now and keep whatever already arrived.
            val quickDuration = mark.elapsedNow().inWholeMilliseconds
            GrapeRankCrawler.bumpSlowest(slowestOut, subRelay, quickDuration, "timeout")
            drainGatedLogSlow(crawler, run, subRelay, "timeout", quickDuration, groupFilters)
            // Closing the channel before reading lets the loop end once the buffered events are
            // consumed; without it the for loop would suspend waiting for further sends.
            unitEvents.close()
            crawler.client.unsubscribe(subId)
            val drained = mutableListOf<Pair<NormalizedRelayUrl, Event>>()
            for (pair in unitEvents) drained.add(pair)
            run.telemetry.record(
                relay = subRelay,
                outcome = RelayTelemetry.Outcome.FAST_TIMEOUT,
                durationMs = quickDuration,
                authorsReq = GrapeRankCrawler.authorsIn(groupFilters),
                events = drained.size,
            )
            // A forced close with no events counts as an unproductive timeout.
            if (drained.isEmpty()) run.strikeUnproductiveTimeout(subRelay) else run.clearTimeoutStrikes(subRelay)
            return run.persist(drained)
        }
        val duration = mark.elapsedNow().inWholeMilliseconds
        GrapeRankCrawler.bumpSlowest(slowestOut, subRelay, duration, quick)
        if (quick != "eose") notAnswered.add(subRelay) // only natural completions count as answered
        drainGatedClassify(quick, subRelay, failures)
        if (drainGatedIsRateLimit(quick)) run.throttled.incrementAndGet()
        val first = firstEvt.get()
        // Timing sums are added only when at least one event arrived, so drainSamples counts only
        // drains that produced events.
        if (first >= 0) {
            run.firstEventSumMs.addAndGet(first)
            // Adds the time from the last event to the end. For example, an end at 3000 ms with
            // the last event at 2400 ms adds 600, and a negative gap is clamped to zero.
            run.eoseWaitSumMs.addAndGet((duration - lastEvt.get()).coerceAtLeast(0))
            run.drainWallSumMs.addAndGet(duration)
            run.drainSamples.addAndGet(1)
        }
        // Only drains slower than 4000 ms are logged on this path.
        if (duration > 4000L) drainGatedLogSlow(crawler, run, subRelay, quick, duration, groupFilters)

        // Uses the same close, unsubscribe, then read order as the forced-close path, so the loop
        // below ends once the buffer is empty.
        unitEvents.close()
        crawler.client.unsubscribe(subId)
        val drained = mutableListOf<Pair<NormalizedRelayUrl, Event>>()
        for (pair in unitEvents) drained.add(pair)
        run.telemetry.record(
            relay = subRelay,
            outcome = RelayTelemetry.outcomeOf(quick, parked = false),
            durationMs = duration,
            authorsReq = GrapeRankCrawler.authorsIn(groupFilters),
            events = drained.size,
        )
        val newEvents = run.persist(drained)
        // Only a natural completion with events pages further back from the oldest one.
        if (quick == "eose" && drained.isNotEmpty()) {
            val oldest = drained.minOf { it.second.createdAt }
            // Passes the event count and the oldest createdAt; for example, events created at 100,
            // 250 and 180 give a count of 3 and an oldest of 100.
            run.paginateIfCapped(subRelay, groupFilters, drained.size, oldest, background)
        }
        // An empty drain that did not end with eose strikes the relay only when the reason is a
        // timeout. Other empty failures neither strike nor clear, and every remaining case clears
        // the strikes.
        if (quick != "eose" && drained.isEmpty()) {
            if (GrapeRankCrawler.isTimeoutReason(quick)) run.strikeUnproductiveTimeout(subRelay)
        } else {
            run.clearTimeoutStrikes(subRelay)
        }
        return newEvents
    }
}
