package com.bririria.amethyst.commons.viewmodels

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide audio focus state.
 *
 * The platform that owns audio focus publishes every change here with
 * [publish]; consumers observe [state] and pause or mute accordingly.
 * Starts out as [NestAudioFocusState.Granted].
 */
public object NestAudioFocusBus {
    /**
     * MutableStateFlow conflates equal values, so publishing the current state again emits
     * nothing; late subscribers always receive the latest state.
     */
    private val _state = MutableStateFlow(NestAudioFocusState.Granted)
    public val state: StateFlow<NestAudioFocusState> = _state.asStateFlow()

    /**
     * Last write wins; there is no ordering between concurrent callers.
     */
    public fun publish(newState: NestAudioFocusState) {
        _state.value = newState
    }
}
