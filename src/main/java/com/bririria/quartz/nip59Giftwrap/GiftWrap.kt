package com.bririria.quartz.nip59Giftwrap

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.TimeUtils
import kotlin.random.Random

/** NIP-59: a rumour (unsigned) sealed by its author (kind 13) inside a wrap from a one-time key (kind 1059). */
object GiftWrap {
    const val SEAL_KIND = 13
    const val WRAP_KIND = 1059

    /** Up to two days in the past, so timestamps don't tell when a message was sent. */
    private fun randomTime() = TimeUtils.now() - Random.nextLong(0, 2 * 24 * 3600)

    /** The unsigned event the author means, with its id. */
    fun rumor(author: String, template: EventTemplate<*>): Event =
        Event(Event.computeId(author, template.createdAt, template.kind, template.tags, template.content), author, template.createdAt, template.kind, template.tags, template.content, "")

    /**
     * The seal is signed by [sender], the wrap by a fresh key, so the sender's key never appears
     * on the outer event. Each layer gets its own random time.
     */
    fun wrap(rumor: Event, sender: NostrSignerInternal, recipient: String, extraTags: Array<Array<String>> = emptyArray()): Event {
        val seal = sender.sign(EventTemplate<Event>(randomTime(), SEAL_KIND, emptyArray(), sender.nip44Encrypt(rumor.toJson(), recipient)))
        val ephemeral = NostrSignerInternal(Secp256k1.newPrivateKey())
        return ephemeral.sign(EventTemplate<Event>(randomTime(), WRAP_KIND, arrayOf(arrayOf("p", recipient)) + extraTags, ephemeral.nip44Encrypt(seal.toJson(), recipient)))
    }

    /** The rumour inside [wrap]; throws when it is not for [me], or when seal and rumour authors differ. */
    fun unwrap(wrap: Event, me: NostrSignerInternal): Event {
        require(wrap.kind == WRAP_KIND) { "not a gift wrap" }
        // The wrap layer is decrypted against the wrap's one-time pubkey.
        val seal = Event.fromJson(me.nip44Decrypt(wrap.content, wrap.pubKey))
        // The rumour is unsigned, so this seal signature is the only proof of who wrote it.
        require(seal.kind == SEAL_KIND && seal.verify()) { "invalid seal" }
        val rumor = Event.fromJson(me.nip44Decrypt(seal.content, seal.pubKey))
        // This stops a sealed rumour from claiming a different author.
        require(rumor.pubKey == seal.pubKey) { "seal author ${seal.pubKey} differs from rumour author ${rumor.pubKey}" }
        return rumor
    }
}
