package com.bririria.amethyst.commons.wot

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent

/** Where outbox discovery reads known relay lists and hands on what it finds. */
interface OutboxCacheGateway {
    /**
     * Nullable: a pubkey may have no cached relay list, and callers must handle that case.
     */
    fun cachedOutbox(pubkey: String): AdvertisedRelayListEvent?

    fun onOutboxDiscovered(event: AdvertisedRelayListEvent, relay: NormalizedRelayUrl)

    fun onDiscoveredEvent(event: Event, relay: NormalizedRelayUrl)
}
