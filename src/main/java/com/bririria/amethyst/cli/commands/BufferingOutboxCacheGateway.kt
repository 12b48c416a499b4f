package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.commons.wot.OutboxCacheGateway
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent

/**
 * A `cacheGateway` that has no cached outboxes and keeps every discovered event in
 * memory in [buffered] rather than persisting it.
 */
class BufferingOutboxCacheGateway(
    private val buffered: MutableList<Event>,
) : OutboxCacheGateway {
    /**
     * Always reports no cached outbox, so every pubkey's relay list must be discovered anew.
     */
    override fun cachedOutbox(pubkey: String): AdvertisedRelayListEvent? = null

    override fun onOutboxDiscovered(
        event: AdvertisedRelayListEvent,
        relay: NormalizedRelayUrl,
    ) {
        // Relay lists and other discovered events go into the same list, in arrival order, with
        // duplicates kept.
        buffered += event
    }

    override fun onDiscoveredEvent(
        event: Event,
        relay: NormalizedRelayUrl,
    ) {
        buffered += event
    }
}
