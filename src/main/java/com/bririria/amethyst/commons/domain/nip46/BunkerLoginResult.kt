package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote

/**
 * Result of a successful NIP-46 bunker login.
 */
data class BunkerLoginResult(
    val signer: NostrSignerRemote,
    val pubKeyHex: String,
)
