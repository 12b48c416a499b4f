package com.bririria.nestsclient.trace

import com.bririria.quartz.utils.Log
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Process-wide switch for wire-path tracing. Events are emitted as one JSON object
 * per line (`{"t_ms":…,"kind":…,…}`) through the DEBUG log under [TAG].
 *
 * Default OFF: turn on with [setRecording] only for a capture session. When disabled
 * the cost of [emit] is one volatile read plus a lambda that is never invoked — the
 * string is never built.
 *
 * `t_ms` is the number of milliseconds since recording was last started.
 */
public object NestsTrace {
    const val TAG = "NestsTraceJsonl"

    @PublishedApi
    @Volatile
    internal var enabled = false

    @PublishedApi
    @Volatile
    internal var startMark: TimeMark? = null

    /** Start (a fresh session clock) or stop (events are no-ops again). */
    public fun setRecording(on: Boolean) {
        // Repeating the current state is a no-op, so a second setRecording(true) keeps the running
        // clock instead of restarting t_ms at zero.
        if (on == enabled) return
        // The mark is set before enabled flips, so a reader that sees enabled true also sees a
        // mark; stopping leaves the old mark in place.
        if (on) startMark = TimeSource.Monotonic.markNow()
        enabled = on
    }

    public fun isRecording(): Boolean = enabled

    /**
     * Emit one record. [fieldsJson] is the extra JSON members after `"kind"` (without a
     * leading comma, or empty; the separator is added when it is non-empty) and is
     * invoked only when recording is on. No-op before the first [setRecording] has
     * started a session clock, or when the log sink drops DEBUG anyway.
     */
    public inline fun emit(
        kind: String,
        fieldsJson: () -> String = { "" },
    ) {
        if (!enabled) return
        // Guards a reader that saw enabled before any mark was ever written.
        val mark = startMark ?: return
        val tMs = mark.elapsedNow().inWholeMilliseconds
        val fields = fieldsJson()
        val sep = if (fields.isEmpty()) "" else ","
        // kind and fields are inserted verbatim with no escaping, so callers must pass JSON-safe
        // text.
        Log.d(TAG) { """{"t_ms":$tMs,"kind":"$kind"$sep$fields}""" }
    }
}
