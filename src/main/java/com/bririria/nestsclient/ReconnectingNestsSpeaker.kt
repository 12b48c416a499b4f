package com.bririria.nestsclient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * Best-effort [NestsSpeaker.close] wrapper. Failures while closing
 * are ignored; [CancellationException] is rethrown so parent
 * cancellation is honored.
 */
internal suspend fun closeSpeakerQuietly(toClose: NestsSpeaker) {
    try {
        // close() is a suspend call, so it can throw cancellation as well as ordinary close
        // errors.
        toClose.close()
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Throwable catch, since CancellationException is a
        // subclass and would otherwise be swallowed. Kotlin's coroutine CancellationException
        // aliases this java.util.concurrent type, so coroutine cancellation lands here too.
        throw e
    } catch (e: Throwable) {
        // Closing is best-effort; errors are deliberately ignored.
    }
}

/**
 * Runs [terminalAwait] and returns the terminal state it reports.
 */
internal suspend fun runSpeakerTerminal(terminalAwait: suspend () -> NestsSpeakerState): NestsSpeakerState = terminalAwait()

/**
 * Suspends until [speaker]'s state flow emits a terminal value
 * ([NestsSpeakerState.Failed] or [NestsSpeakerState.Closed]),
 * mirroring each emission into [state] before returning the
 * terminal value.
 */
internal suspend fun awaitSpeakerTerminal(
    speaker: NestsSpeaker,
    state: MutableStateFlow<NestsSpeakerState>,
): NestsSpeakerState = speaker.state
    .onEach { state.value = it }
    .first { it is NestsSpeakerState.Failed || it is NestsSpeakerState.Closed }
