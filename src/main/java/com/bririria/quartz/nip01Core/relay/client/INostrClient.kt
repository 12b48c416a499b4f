package com.bririria.quartz.nip01Core.relay.client

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A client over a set of relays. */
interface INostrClient {
    /** The events with these ids that [relay] holds, collected until EOSE or [idleTimeoutMs] of silence. */
    suspend fun fetchByIds(
        relay: NormalizedRelayUrl,
        ids: List<String>,
        idleTimeoutMs: Long,
    ): List<Event>
}
