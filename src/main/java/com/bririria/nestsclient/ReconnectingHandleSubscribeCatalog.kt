package com.bririria.nestsclient

import com.bririria.nestsclient.moq.SubscribeHandle

/**
 * The opener used by `ReconnectingHandle.subscribeCatalog` — a
 * fixed-target `NestsListener.subscribeCatalog(speakerPubkeyHex)` call.
 */
private class ReconnectingHandleSubscribeCatalog(
    private val speakerPubkeyHex: String,
) : suspend (NestsListener) -> SubscribeHandle {
    /**
     * Any exception thrown here is caught by the pump, logged, and retried with backoff.
     */
    override suspend fun invoke(listener: NestsListener): SubscribeHandle = listener.subscribeCatalog(speakerPubkeyHex)
}
