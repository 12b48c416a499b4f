package com.bririria.amethyst.commons.viewmodels

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.persistentSetOf

/**
 * Top-level UI-facing state for a nest screen.
 *
 * Bundling these fields onto an `@Immutable` snapshot keeps their
 * computation outside the recomposition path and gives
 * `distinctUntilChanged()` one equality check to apply.
 */
@Immutable
public data class NestUiState(
    val connection: ConnectionUiState = ConnectionUiState.Idle,
    val isMuted: Boolean = false,
    val activeSpeakers: ImmutableSet<String> = persistentSetOf(),
    val speakingNow: ImmutableSet<String> = persistentSetOf(),
    val connectingSpeakers: ImmutableSet<String> = persistentSetOf(),
    val broadcast: BroadcastUiState = BroadcastUiState.Idle,
    val onStageNow: Boolean = true,
    /**
     * Set of pubkeys this listener has muted locally. Empty set when
     * nobody is muted.
     */
    val locallyHushed: ImmutableSet<String> = persistentSetOf(),
) {
    /**
     * True when [broadcast] is [BroadcastUiState.Broadcasting] and not muted.
     */
    val publishingNow: Boolean get() = broadcast is BroadcastUiState.Broadcasting && !broadcast.isMuted
}
