package com.bririria.amethyst.commons.viewmodels

/**
 * The platform's audio focus: granted (or never lost), lost transiently
 * (pause, expect [Granted] after), or lost permanently (pause, treat as
 * terminal until the user re-connects).
 */
public enum class NestAudioFocusState {
    /**
     * Consumers treat this as both the initial value and the recovery target after a transient
     * loss.
     */
    Granted,
    TransientLoss,
    Loss,
}
