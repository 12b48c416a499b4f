/*
 * Supplies an opener that subscribes any listener it is given to one fixed speaker, always with
 * the same maximum latency.
 */
package com.bririria.nestsclient

import com.bririria.nestsclient.moq.SubscribeHandle

/**
 * The opener used by `ReconnectingHandle.subscribeSpeaker` — a
 * fixed-target
 * `NestsListener.subscribeSpeaker(speakerPubkeyHex, maxLatencyMs)`
 * call.
 */
private class ReconnectingHandleSubscribeSpeaker(
    private val speakerPubkeyHex: String,
    private val maxLatencyMs: Long,
) : suspend (NestsListener) -> SubscribeHandle {
    /**
     * Every call passes the same key and latency, so each re-issue targets the same speaker.
     */
    override suspend fun invoke(listener: NestsListener): SubscribeHandle = listener.subscribeSpeaker(speakerPubkeyHex, maxLatencyMs)
}
