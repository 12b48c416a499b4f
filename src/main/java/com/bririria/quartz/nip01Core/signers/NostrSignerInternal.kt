/*
 * Holds a secp256k1 private key in memory. It turns event templates into signed events and
 * encrypts or decrypts NIP-44 payloads. The hex public key is derived once, at construction.
 */
package com.bririria.quartz.nip01Core.signers

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.EventFactory
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.Hex

/** Signs with a private key held in memory. */
class NostrSignerInternal(
    val privKey: ByteArray,
) {
    val pubKey: String = Hex.encode(Secp256k1.pubKeyOf(privKey))

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> sign(template: EventTemplate<T>): T {
        val id = Event.computeId(pubKey, template.createdAt, template.kind, template.tags, template.content)
        val sig = Hex.encode(Secp256k1.signSchnorr(Hex.decode(id), privKey))
        return EventFactory.create(id, pubKey, template.createdAt, template.kind, template.tags, template.content, sig) as T
    }

    /**
     * Derives the conversation key on every call. The same key serves both directions, so
     * decryption takes the sender's public key.
     */
    fun nip44Encrypt(plaintext: String, toPubKey: String): String = Nip44v2.encrypt(plaintext, Nip44v2.conversationKey(privKey, Hex.decode(toPubKey)))

    fun nip44Decrypt(payload: String, fromPubKey: String): String = Nip44v2.decrypt(payload, Nip44v2.conversationKey(privKey, Hex.decode(fromPubKey)))

    companion object {
        fun generate() = NostrSignerInternal(Secp256k1.newPrivateKey())
    }
}
