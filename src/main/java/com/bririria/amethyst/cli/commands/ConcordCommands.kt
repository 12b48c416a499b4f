/*
 * Implements the Concord community commands on top of the shared Concord helpers. A secret root
 * per epoch yields the message keys, the channel-list key and, together with the owner's control
 * root, a control key whose pubkey signs the channel list. Communities live in one JSON file in
 * the data dir. `create` and `revoke` publish a channel list under the current root before saving
 * the record. `import_` merges invite contents with what is already stored. `send` and `read`
 * derive per-channel keys from the root of the epoch named in each event.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.amethyst.cli.stores.StoredCommunity
import com.bririria.amethyst.cli.stores.StoredHeldRoot
import com.bririria.quartz.concord.cord03Channels.tags.ChannelTag
import com.bririria.quartz.concord.cord03Channels.tags.EpochTag
import com.bririria.quartz.concord.cord04Roles.ChannelEntity
import com.bririria.quartz.concord.cord04Roles.ConcordJson
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.Base64

/** Keys, stores and events of communities: a secret root per epoch, and a control key that signs the channel list. */
internal object Concord {
    const val CHANNEL_LIST_KIND = 30460
    const val MESSAGE_KIND = 4460

    /**
     * The trailing label each caller passes ("concord control", "concord message", "concord
     * channels") keeps keys derived from the same root distinct from one another.
     */
    private fun hash(vararg parts: String) = Secp256k1.sha256(*parts.map { it.encodeToByteArray() }.toTypedArray())

    /**
     * Hex of a fresh secp256k1 private key, used as a random secret: salts, roots, control roots
     * and, truncated, channel ids.
     */
    fun random() = Hex.encode(Secp256k1.newPrivateKey())

    /** The control key of an epoch: only the owner, who holds [controlRoot], can derive it. */
    fun controlKey(controlRoot: String, root: String) = NostrSignerInternal(hash(controlRoot, root, "concord control"))

    /**
     * The channel id is part of the input, so a message re-tagged into another channel will not
     * decrypt there.
     */
    fun messageKey(root: String, channel: String) = hash(root, channel, "concord message")

    /**
     * All epochs share one list key formula, so a list is readable by anyone holding the root of
     * its epoch.
     */
    fun listKey(root: String) = hash(root, "concord channels")

    private val file = { d: DataDir -> d.file("concord.json") }

    /**
     * A missing or unreadable file reads as an empty list rather than an error.
     */
    fun load(d: DataDir): List<StoredCommunity> = d.readJson(file(d), object : TypeReference<List<StoredCommunity>>() {}) ?: emptyList()

    fun save(d: DataDir, all: List<StoredCommunity>) = d.writeJson(file(d), all)

    /**
     * Upsert by communityId: any record with the same id is dropped and the new one appended, so
     * the file holds at most one record per id.
     */
    fun put(d: DataDir, c: StoredCommunity) = save(d, load(d).filter { it.communityId != c.communityId } + c)

    /**
     * An exact id match wins. Only when there is none are id prefixes and names tried, and two or
     * more hits, or none, end in a usage error.
     */
    fun find(d: DataDir, text: String): StoredCommunity =
        load(d).filter { it.communityId == text }.ifEmpty { load(d).filter { it.communityId.startsWith(text) || it.name == text } }.singleOrNull() ?: usage("no single community '$text' here")

    /** The root of [epoch], current or held. */
    fun rootOf(c: StoredCommunity, epoch: Long): String? = if (epoch == c.rootEpoch) c.root else c.heldRoots.firstOrNull { it.epoch == epoch }?.root

    /**
     * Like rootOf, the current epoch is answered from the record itself and older epochs from
     * heldRoots. An epoch not held yields null.
     */
    fun controlPkOf(c: StoredCommunity, epoch: Long): String? = if (epoch == c.rootEpoch) c.controlPk else c.heldRoots.firstOrNull { it.epoch == epoch }?.controlPk

    /** Publishes the channel list of the current epoch, encrypted under the root and signed by the control key. */
    suspend fun publishChannels(ctx: Context, c: StoredCommunity, channels: Map<String, ChannelEntity>) {
        // The list is a map from channel id to ChannelEntity, serialized as JSON before
        // encryption.
        val body = Json.encodeToString(MapSerializer(String.serializer(), ChannelEntity.serializer()), channels)
        // Signed with the control key of the record's current epoch, so the event pubkey equals
        // c.controlPk, which channels checks against.
        val ev = controlKey(c.controlRoot, c.root).sign(eventTemplate<Event>(CHANNEL_LIST_KIND, Nip44v2.encrypt(body, listKey(c.root)), TimeUtils.now()) {
            // The community id as d tag makes each list addressable, and it is also the tag
            // channels filters on.
            add(arrayOf("d", c.communityId))
            // Readers use this epoch tag to choose both the expected signer and the root to
            // decrypt with.
            add(EpochTag.assemble(c.rootEpoch))
        })
        // Sent to the client's relays and the community's own relays together.
        ctx.publish(ev, relays(ctx, c))
    }

    /** The newest channel list signed by the control key of its epoch; forged lists are ignored. */
    suspend fun channels(ctx: Context, c: StoredCommunity): Map<String, ChannelEntity> =
        ctx.fetch(Filter(kinds = listOf(CHANNEL_LIST_KIND), tags = mapOf("d" to listOf(c.communityId))), from = relays(ctx, c))
            .mapNotNull { ev ->
                val epoch = ev.tags.firstNotNullOfOrNull { EpochTag.parse(it) } ?: return@mapNotNull null
                // Lists not signed by the stored control pubkey of their stated epoch are skipped.
                // This includes any epoch this record does not hold.
                if (ev.pubKey != controlPkOf(c, epoch)) return@mapNotNull null
                // Only epochs whose root is held can be decrypted, so a member who joined at epoch
                // 2 ignores epoch 0 and 1 lists.
                val root = rootOf(c, epoch) ?: return@mapNotNull null
                // Lists that fail to decrypt or decode drop out. The rest are ranked by epoch
                // first, then created_at, so an epoch-1 list beats a later epoch-0 list.
                runCatching { Nip44v2.decrypt(ev.content, listKey(root)) }.getOrNull()?.let { ConcordJson.decodeOrNull<Map<String, ChannelEntity>>(it) }?.let { (epoch to ev.createdAt) to it }
            }.maxWithOrNull(compareBy({ it.first.first }, { it.first.second }))?.second ?: emptyMap()

    /**
     * Builds the shareable invite: the whole record minus the salt, the control root, the held
     * roots and the invite ref. A holder therefore gets only the current root and control pubkey.
     */
    fun invite(c: StoredCommunity): String {
        val body = Output.mapper.writeValueAsString(c.copy(ownerSalt = "", controlRoot = "", heldRoots = emptyList(), inviteRef = ""))
        // URL-safe unpadded Base64 of the JSON, behind a "concord:" prefix that import_ strips.
        return "concord:" + Base64.getUrlEncoder().withoutPadding().encodeToString(body.encodeToByteArray())
    }

    /**
     * The first 16 hex characters (8 bytes) of the invite's SHA-256. The same invite always gives
     * the same ref.
     */
    fun inviteRef(invite: String) = Hex.encode(Secp256k1.sha256(invite.encodeToByteArray())).take(16)

    /** The saved relays and those the community names. */
    fun relays(ctx: Context, c: StoredCommunity) = (ctx.client.relays + c.relays.mapNotNull { NormalizedRelayUrl.normalizeOrNull(it) }).distinct()
}

/**
 * The printable summary of a community, limited to these fields, so no root or control root is
 * printed.
 */
private fun StoredCommunity.view() = mapOf("name" to name, "community_id" to communityId, "owner" to owner, "epoch" to rootEpoch, "general_channel" to generalChannelId, "invite_ref" to inviteRef)

object ConcordCommands {
    // Creates a community owned by this account. It needs the name positional and publishes the
    // first channel list.
    suspend fun create(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val salt = Concord.random()
            val root = Concord.random()
            val controlRoot = Concord.random()
            val c =
                StoredCommunity(
                    name = pos.need(0, "name"), communityId = Hex.encode(Secp256k1.sha256(Hex.decode(ctx.signer.pubKey), Hex.decode(salt))), owner = ctx.signer.pubKey,
                    ownerSalt = salt, root = root, rootEpoch = 0, controlPk = Concord.controlKey(controlRoot, root).pubKey, controlRoot = controlRoot,
                    generalChannelId = Concord.random().take(32), relays = dataDir.relays().map { it.url },
                )
            // Publishing comes before saving, so if publishing throws nothing is stored.
            Concord.publishChannels(ctx, c, mapOf(c.generalChannelId to ChannelEntity(name = "general")))
            Concord.put(dataDir, c)
            c.view()
        }

    // Offline: lists stored communities without opening a context. Unknown flags are still
    // rejected.
    fun list(dataDir: DataDir, rest: Array<String>): Int {
        Args(rest).rejectUnknown()
        Output.emit(Concord.load(dataDir).map { it.view() })
        return 0
    }

    suspend fun invite(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { _, pos ->
            val c = Concord.find(dataDir, pos.need(0, "community"))
            val invite = Concord.invite(c)
            // Saves the ref on the owner's record. Calling inviteRef twice is consistent because
            // it is a pure hash of the same string.
            Concord.put(dataDir, c.copy(inviteRef = Concord.inviteRef(invite)))
            mapOf("invite" to invite, "invite_ref" to Concord.inviteRef(invite))
        }

    /** Stores the community an invite carries; the newest epoch known stays current (with the owner's control root), older roots are held. */
    suspend fun import_(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { _, pos ->
            val invite = pos.need(0, "invite")
            // Any decode or parse failure, or a record lacking an id or root, ends in the same
            // usage error.
            val got =
                runCatching { Output.mapper.readValue(Base64.getUrlDecoder().decode(invite.removePrefix("concord:")), StoredCommunity::class.java) }
                    .getOrNull()?.takeIf { it.communityId.isNotEmpty() && it.root.isNotEmpty() } ?: usage("not a concord invite")
            // An existing record for the same community is merged with the invite rather than
            // replaced.
            val known = Concord.load(dataDir).firstOrNull { it.communityId == got.communityId }
            // Known roots first, so that one of the same epoch keeps its control root.
            val roots = (known?.let { k -> k.heldRoots + StoredHeldRoot(k.rootEpoch, k.root, k.controlPk, k.controlRoot) }.orEmpty() + StoredHeldRoot(got.rootEpoch, got.root, got.controlPk)).distinctBy { it.epoch }
            // The highest epoch becomes current. Example: stored epoch 1 plus an invite at epoch 2
            // gives current 2, with roots 0 and 1 held.
            val cur = roots.maxBy { it.epoch }
            // The known record supplies name, owner and other fields when present. The removed
            // current entry leaves only older roots in heldRoots.
            val c = (known ?: got).copy(root = cur.root, rootEpoch = cur.epoch, controlPk = cur.controlPk, controlRoot = cur.controlRoot, heldRoots = roots - cur, inviteRef = Concord.inviteRef(invite))
            Concord.put(dataDir, c)
            c.view()
        }

    /** (Owner) a new root at epoch + 1; the old one is held, so earlier invites admit no one to new messages. */
    suspend fun revoke(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val c = Concord.find(dataDir, pos.need(0, "community"))
            // Imported records carry an empty control root, because invite blanks it, so this
            // rejects non-owners even when the pubkey check alone would not.
            if (c.owner != ctx.signer.pubKey || c.controlRoot.isEmpty()) fail("only the owner may revoke")
            // The channel list is read under the old epoch's keys before the root changes, because
            // channels uses c's current root and control pk.
            val channels = Concord.channels(ctx, c)
            val root = Concord.random()
            // The old root, control pk and control root move to heldRoots, so old messages and
            // lists stay readable. inviteRef is cleared because earlier invites carry the old
            // root.
            val next = c.copy(root = root, rootEpoch = c.rootEpoch + 1, controlPk = Concord.controlKey(c.controlRoot, root).pubKey, heldRoots = c.heldRoots + StoredHeldRoot(c.rootEpoch, c.root, c.controlPk, c.controlRoot), inviteRef = "")
            // Re-published under the new root and control key, so only holders of the new root can
            // read it.
            Concord.publishChannels(ctx, next, channels)
            Concord.put(dataDir, next)
            next.view()
        }
}

object ConcordChannelCommands {
    /**
     * One row per channel of the newest valid list; an empty list prints nothing.
     */
    suspend fun channels(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos -> Concord.channels(ctx, Concord.find(dataDir, pos.need(0, "community"))).map { (id, ch) -> mapOf("id" to id, "name" to ch.name, "private" to ch.private, "voice" to ch.voice) } }

    suspend fun send(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // Flags are read before command, because command rejects unknown flags after taking
        // positionals.
        val channel = args.flag("--channel")
        return command(dataDir, args) { ctx, pos ->
            val c = Concord.find(dataDir, pos.need(0, "community"))
            // Without --channel, messages go to the general channel.
            val ch = channel ?: c.generalChannelId
            // Encrypted with the current root's key for this channel. The h, channel and epoch
            // tags let readers find the message and pick the matching root.
            val ev = ctx.signAndPublish(eventTemplate<Event>(Concord.MESSAGE_KIND, Nip44v2.encrypt(pos.need(1, "text"), Concord.messageKey(c.root, ch)), TimeUtils.now()) {
                add(arrayOf("h", c.communityId))
                add(ChannelTag.assemble(ch))
                add(EpochTag.assemble(c.rootEpoch))
            }, Concord.relays(ctx, c))
            // The epoch is reported so the sender can see which root the message needs.
            mapOf("id" to ev.id, "channel" to ch, "epoch" to c.rootEpoch)
        }
    }

    /** Messages of a channel, each decrypted with the root of its epoch; those it cannot decrypt are counted. */
    suspend fun read(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val channel = args.flag("--channel")
        val limit = args.int("--limit")
        return command(dataDir, args) { ctx, pos ->
            val c = Concord.find(dataDir, pos.need(0, "community"))
            val ch = channel ?: c.generalChannelId
            // Relays are filtered only by community. The channel tag is checked here, and the
            // events are sorted oldest first so takeLast keeps the newest.
            val events = ctx.fetch(Filter(kinds = listOf(Concord.MESSAGE_KIND), tags = mapOf("h" to listOf(c.communityId))), from = Concord.relays(ctx, c)).filter { ev -> ev.tags.any { ChannelTag.parse(it) == ch } }.sortedBy { it.createdAt }
            val read =
                events.map { ev ->
                    val root = ev.tags.firstNotNullOfOrNull { EpochTag.parse(it) }?.let { Concord.rootOf(c, it) }
                    ev to root?.let { runCatching { Nip44v2.decrypt(ev.content, Concord.messageKey(it, ch)) }.getOrNull() }
                }
            // Only decrypted messages are shown, in ascending time order.
            val shown = read.filter { it.second != null }.map { (ev, text) -> mapOf("id" to ev.id, "pubkey" to ev.pubKey, "created_at" to ev.createdAt, "text" to text) }
            // --limit trims shown messages only, while the undecryptable count covers every
            // fetched event of the channel.
            mapOf("messages" to (limit?.let { shown.takeLast(it) } ?: shown), "undecryptable" to read.count { it.second == null })
        }
    }
}
