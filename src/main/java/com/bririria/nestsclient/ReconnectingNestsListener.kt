package com.bririria.nestsclient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * Suspends until [listener]'s state flow emits a terminal value
 * ([NestsListenerState.Failed] or [NestsListenerState.Closed]),
 * mirroring each emission into [state] before returning the
 * terminal value.
 */
internal suspend fun awaitListenerTerminal(
    listener: NestsListener,
    state: MutableStateFlow<NestsListenerState>,
): NestsListenerState = listener.state
    .onEach { state.value = it }
    .first { it is NestsListenerState.Failed || it is NestsListenerState.Closed }
