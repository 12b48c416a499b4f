package com.bririria.amethyst.commons.viewmodels

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide signal that the default network may have changed.
 *
 * The bus carries no payload. Subscribers treat every emission as an
 * opaque "network may have flipped — verify your sockets are still
 * useful". Each subscriber owns the reconnect policy for its own
 * connection. The flow has no replay and a single extra buffer slot that
 * drops the oldest event, so a burst of publishes collapses at a slow
 * consumer.
 *
 * Same plumbing pattern as [NestAudioFocusBus]: the platform owns its OS
 * callback, pushes triggers into the bus, and the controller side consumes.
 */
public object NestNetworkChangeBus {
    /**
     * With no subscribers, tryEmit drops the event instead of buffering it. A collector that
     * starts after a publish never sees that publish, so subscribers must check the network
     * themselves once they attach.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val events: SharedFlow<Unit> = _events.asSharedFlow()

    /** Push a single "network may have flipped" event. Order-insensitive. */
    public fun publish() {
        // tryEmit never suspends and always succeeds here, because DROP_OLDEST frees a slot, so
        // publish is callable from a non-suspending OS callback.
        _events.tryEmit(Unit)
    }
}
