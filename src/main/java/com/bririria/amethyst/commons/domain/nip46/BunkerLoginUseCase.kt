package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Pure business orchestration for bunker (NIP-46) login.
 *
 * Creates a remote signer from a bunker URI, opens a relay subscription,
 * waits for the relay connection, sends the connect handshake, and retrieves
 * the user's public key.
 */
object BunkerLoginUseCase {
    const val RELAY_CONNECT_TIMEOUT_MS = 15_000L

    /**
     * Perform the full bunker login flow.
     *
     * @param bunkerUri  The `bunker://` URI to connect to.
     * @param ephemeralSigner  Ephemeral local key used for encrypted communication with the bunker.
     * @param client  Shared Nostr relay client.
     * @param clientMetadata  Optional metadata to advertise to the bunker.
     * @return [BunkerLoginResult] with the connected signer and user public key.
     */
    suspend fun execute(
        bunkerUri: String,
        ephemeralSigner: NostrSignerInternal,
        client: INostrClient,
        clientMetadata: BunkerClientMetadata? = null,
    ): BunkerLoginResult {
        val remoteSigner = NostrSignerRemote.fromBunkerUri(
            bunkerUri,
            ephemeralSigner,
            client,
            clientMetadata = clientMetadata,
        )

        // The subscription must be open before connect() so the bunker's reply is not missed.
        remoteSigner.openSubscription()

        // Bounds only the wait for a relay connection. If none of the signer's relays connects
        // within 15 seconds, withTimeout throws TimeoutCancellationException and the handshake is
        // never sent.
        withTimeout(RELAY_CONNECT_TIMEOUT_MS) {
            client
                .connectedRelaysFlow()
                .first { connectedRelays ->
                    remoteSigner.relays.any { it in connectedRelays }
                }
        }

        // Sent only after at least one of the signer's relays is connected; sending earlier could
        // reach no relay.
        remoteSigner.connect()
        // The key is asked for after the handshake because the bunker answers requests only from a
        // connected client.
        val pubKeyHex = remoteSigner.getPublicKey()

        return BunkerLoginResult(
            signer = remoteSigner,
            pubKeyHex = pubKeyHex,
        )
    }
}
