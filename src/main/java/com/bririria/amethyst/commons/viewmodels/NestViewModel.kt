package com.bririria.amethyst.commons.viewmodels

import com.bririria.nestsclient.BroadcastHandle
import com.bririria.nestsclient.NestsSpeaker

class NestViewModel {
    /**
     * Closes the BroadcastHandle first and then the NestsSpeaker, ignoring any failure from either.
     */
    private suspend fun teardownBroadcast(
        handle: BroadcastHandle?,
        speaker: NestsSpeaker?,
    ) {
        handle?.let { runCatching { it.close() } }
        // runCatching here lets the speaker close even when closing the handle threw; either may
        // be null and is skipped.
        speaker?.let { runCatching { it.close() } }
    }
}
