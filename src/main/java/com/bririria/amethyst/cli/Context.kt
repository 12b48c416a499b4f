package com.bririria.amethyst.cli

import com.bririria.amethyst.cli.stores.FilePublishObligationStore
import com.bririria.quartz.marmot.MarmotEngine
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.store.fs.FsEventStore
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.utils.Hex

/** What one command works with, opened from a [DataDir] and closed after it. */
class Context(
    val dataDir: DataDir,
) : AutoCloseable {
    /**
     * A missing key file fails at construction, before the store or relays are touched. The key
     * file holds hex and is trimmed of surrounding whitespace.
     */
    val signer: NostrSignerInternal =
        if (dataDir.hasIdentity()) NostrSignerInternal(Hex.decode(dataDir.keyFile.readText().trim())) else fail("no identity in ${dataDir.root}: run `amy init` first")
    val store = FsEventStore(dataDir.eventsDir)
    /**
     * The client is created on first use, so commands that never touch relays work with none
     * saved. [clientLazy] is kept so [close] can tell whether a client exists.
     */
    private val clientLazy = lazy { NostrClient(dataDir.relays().ifEmpty { fail("no relays: run `amy init --relay URL`") }) }
    val client by clientLazy
    private val obligationsDir = dataDir.file("obligations")
    /**
     * The engine gets the client as a provider, so building it does not create the client. Its
     * state goes to groups.json, pending publishes to obligations/, and events it passes back go
     * into the local store.
     */
    val marmot by lazy {
        MarmotEngine(signer, { client }, dataDir.file("groups.json"), FilePublishObligationStore(obligationsDir), SecureFileIO::writeBytesAtomic) { store.insert(it) }
    }

    /** A group id, or a unique id prefix or name of a group this account holds; a full hex id passes as is. */
    fun resolveGroupId(text: String): String {
        // An exact id match wins over prefix and name matches. Prefixes compare lowercased; names
        // compare exactly.
        val found = marmot.groups().filter { it.groupId == text }.ifEmpty { marmot.groups().filter { it.groupId.startsWith(text.lowercase()) || it.name == text } }
        return when {
            found.size == 1 -> found[0].groupId
            found.size > 1 -> usage("'$text' matches ${found.size} groups")
            // A full 64-hex id of a group not held here still passes, lowercased.
            Hex.isHex64(text.lowercase()) -> text.lowercase()
            else -> usage("no group '$text' here")
        }
    }

    fun <T : Event> sign(template: EventTemplate<T>): T = signer.sign(template)

    /** Saves [event] and publishes it (to the saved relays unless [to] is given); fails when no relay accepts it. Returns the relay report. */
    suspend fun publish(event: Event, to: List<NormalizedRelayUrl> = client.relays): Map<String, Any?> {
        // Saved before publishing, so the event stays in the store even when every relay refuses
        // it.
        store.insert(event)
        val results = client.publish(event, to)
        val report = mapOf("accepted" to results.filter { it.value.accepted }.keys.map { it.url }, "refused" to results.filter { !it.value.accepted }.entries.associate { it.key.url to it.value.message })
        // An empty relay list also fails here. The failure message lists the relay messages, not
        // the report.
        if (results.values.none { it.accepted }) fail("no relay accepted ${event.id}: ${results.values.joinToString { it.message }}")
        return report
    }

    /** Signs, publishes and returns the event. */
    suspend fun <T : Event> signAndPublish(template: EventTemplate<T>, to: List<NormalizedRelayUrl> = client.relays): T = sign(template).also { publish(it, to) }

    /** Events matching [filters] from the relays (or [from]), each also saved in the store. */
    suspend fun fetch(vararg filters: Filter, from: List<NormalizedRelayUrl> = client.relays): List<Event> = client.query(filters.toList(), from).onEach { store.insert(it) }

    /** Hex, npub or nprofile to hex; anything else is a usage error. */
    fun requireUserHex(text: String): String {
        // Hex is lowercased. A Nip19 decode error becomes null and falls through to the usage
        // error.
        if (Hex.isHex64(text.lowercase())) return text.lowercase()
        return when (val e = runCatching { Nip19.decode(text) }.getOrNull()) {
            is Nip19.NPub -> e.hex
            is Nip19.NProfile -> e.hex
            else -> usage("not a user (hex, npub or nprofile): $text")
        }
    }

    override fun close() {
        // Closes only a client that was created, so closing never creates one.
        if (clientLazy.isInitialized()) client.close()
    }

    companion object {
        /**
         * The context is always closed, even when flushing obligations or [block] throws.
         */
        suspend fun <T> use(dataDir: DataDir, block: suspend (Context) -> T): T =
            Context(dataDir).let { ctx ->
                try {
                    // Commits an earlier run could not publish go out first.
                    if (!ctx.obligationsDir.list().isNullOrEmpty()) ctx.marmot.flushObligations()
                    block(ctx)
                } finally {
                    ctx.close()
                }
            }
    }
}
