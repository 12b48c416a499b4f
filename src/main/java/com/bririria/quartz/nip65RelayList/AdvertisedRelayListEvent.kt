package com.bririria.quartz.nip65RelayList

import com.bririria.quartz.nip01Core.core.Event

/** Kind 10002: the relays a user reads from and writes to (NIP-65). */
class AdvertisedRelayListEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        /**
         * 10002 lies in the replaceable range 10000–19999, so a newer list replaces older ones.
         */
        const val KIND = 10002
    }
}
