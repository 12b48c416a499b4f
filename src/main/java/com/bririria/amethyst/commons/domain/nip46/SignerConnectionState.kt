package com.bririria.amethyst.commons.domain.nip46

/** Connection state for a remote signer (bunker / NIP-46). Pure domain — no android type. */
sealed class SignerConnectionState {
    /**
     * Used when the account signs locally, so there is no bunker link to track.
     */
    data object NotRemote : SignerConnectionState()

    data object Connected : SignerConnectionState()

    data object Disconnected : SignerConnectionState()
}
