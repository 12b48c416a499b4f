// STAND-IN for MLS: no JVM MLS library is served, and MLS would outgrow every caller. A group here
// is an id, a name, an epoch, admins and members with a shared secret per epoch. Each change is a
// commit (epoch + 1, new secret) sent as kind 445 under the old epoch's key; a welcome (kind 444,
// gift-wrapped) carries the group and its secret to a new member. Key packages are kind 443.
package com.bririria.quartz.marmot

import com.bririria.quartz.marmot.protocolCore.MarmotPublishObligationStore
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip59Giftwrap.GiftWrap
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class GroupMember(
    val pubkey: String,
)

/** One group as this account knows it; [secrets] holds the secret of each epoch seen, by epoch. */
@Serializable
data class GroupState(
    val groupId: String,
    val name: String,
    val epoch: Long,
    val adminPubkeys: List<String>,
    val members: List<String>,
    val secrets: Map<String, String> = emptyMap(),
    val disbanded: Boolean = false,
) {
    /**
     * Throws when the current epoch has no secret. create, apply and accepted welcomes each store
     * the secret of the epoch they set, so a group held here always has one.
     */
    fun secret() = secrets.getValue(epoch.toString())
}

/** What a commit sets: the group as it stands at [epoch] (one past the commit's own epoch). */
@Serializable
data class Commit(
    val type: String,
    val name: String,
    val epoch: Long,
    val adminPubkeys: List<String>,
    val members: List<String>,
    val secret: String,
)

/**
 * Keeps every group this account has seen in stateFile and reloads them on construction. client is
 * called on each use, so every call goes through whatever client it returns at that moment.
 */
class MarmotEngine(
    private val signer: NostrSignerInternal,
    private val client: () -> NostrClient,
    private val stateFile: File,
    private val obligations: MarmotPublishObligationStore,
    private val write: (File, ByteArray) -> Unit,
    /** Every event published or fetched, and every inner event read, is handed here. */
    private val saw: (Event) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }
    // Read once when the engine is built. A missing file means no groups, and unknown JSON keys
    // are skipped.
    private val groups: MutableMap<String, GroupState> =
        if (stateFile.exists()) json.decodeFromString(ListSerializer(GroupState.serializer()), stateFile.readText()).associateBy { it.groupId }.toMutableMap() else mutableMapOf()
    // The inner messages of each group, replaced wholesale by every sync of that group.
    private val inner = mutableMapOf<String, MutableList<Event>>()

    val me get() = signer.pubKey

    private fun persist() = write(stateFile, json.encodeToString(ListSerializer(GroupState.serializer()), groups.values.toList()).encodeToByteArray())

    // Disbanded groups, and groups this account was removed from, stay stored with their secrets
    // but are left out here.
    fun groups(): List<GroupState> = groups.values.filter { !it.disbanded && me in it.members }

    fun isMember(gid: String) = groups[gid]?.let { !it.disbanded && me in it.members } ?: false

    // Returns a group this account is no longer a member of; only disbanded groups are hidden.
    fun groupView(gid: String): GroupState? = groups[gid]?.takeIf { !it.disbanded }

    fun groupEpoch(gid: String): Long? = groupView(gid)?.epoch

    fun memberPubkeys(gid: String): List<GroupMember> = groupView(gid)?.members?.map { GroupMember(it) } ?: emptyList()

    private fun newSecret() = Hex.encode(Secp256k1.newPrivateKey())

    // Everyone holding an epoch's secret derives the same key from it. The fixed label keeps this
    // key apart from other uses of the secret.
    private fun key(secret: String) = Secp256k1.sha256(Hex.decode(secret), "marmot group event".encodeToByteArray())

    /** Publishes what earlier runs left unpublished. */
    suspend fun flushObligations() = obligations.loadAll().forEach { publishObligation(Event.fromJson(it.decodeToString())) }

    // Stored before publishing, so a crash or an outright rejection leaves the event for
    // flushObligations. It is deleted only once at least one relay accepts it, and a retry saves
    // it again under the same id.
    private suspend fun publishObligation(ev: Event) {
        obligations.save(ev.id, ev.toJson().encodeToByteArray())
        saw(ev)
        if (client().publish(ev).values.any { it.accepted }) obligations.delete(ev.id)
    }

    // Lists each relay URL of the current client in a relays tag. Nothing checks whether any relay
    // accepted the event.
    suspend fun publishKeyPackage(): Event =
        signer.sign(eventTemplate<Event>(KEY_PACKAGE_KIND, "", TimeUtils.now()) { client().relays.forEach { add(arrayOf("relays", it.url)) } }).also {
            saw(it)
            client().publish(it)
        }

    // The user's newest key package by createdAt, or null when relays return none.
    suspend fun keyPackage(user: String): Event? = client().query(listOf(Filter(kinds = listOf(KEY_PACKAGE_KIND), authors = listOf(user)))).maxByOrNull { it.createdAt }?.also(saw)

    private suspend fun requireKeyPackage(user: String) = keyPackage(user) ?: throw IllegalStateException("no key package (kind $KEY_PACKAGE_KIND) found for $user")

    /** Wraps [template], signed by this account, for group [gid] at its current epoch, and publishes it. */
    suspend fun <T : Event> send(gid: String, template: EventTemplate<T>, obligation: Boolean = false): T {
        val g = groupView(gid) ?: throw IllegalStateException("not in group $gid")
        val signed = signer.sign(template)
        // A fresh one-off key signs each outer event, so its author says nothing about the sender.
        // The real author is only in the inner signed event.
        val eph = NostrSignerInternal(Secp256k1.newPrivateKey())
        // Encrypted under the current epoch's key. The epoch tag lets readers pick the matching
        // secret.
        val outer = eph.sign(eventTemplate<Event>(GROUP_EVENT_KIND, Nip44v2.encrypt(signed.toJson(), key(g.secret())), TimeUtils.now()) {
            add(arrayOf("h", gid))
            add(arrayOf("epoch", g.epoch.toString()))
        })
        // An obligation never throws when relays reject it; it stays stored for flushObligations.
        // A plain send throws when no relay accepts.
        if (obligation) {
            publishObligation(outer)
        } else {
            saw(outer)
            if (client().publish(outer).values.none { it.accepted }) throw IllegalStateException("no relay accepted the group event")
        }
        saw(signed)
        return signed
    }

    /** Sends a commit moving [gid] to the next epoch; only members' views decide whether it counts. */
    suspend fun commit(gid: String, type: String, name: String? = null, admins: List<String>? = null, members: List<String>? = null): GroupState {
        val g = groupView(gid) ?: throw IllegalStateException("not in group $gid")
        // Null arguments keep the current name, admins or members. Every commit brings a fresh
        // secret for the next epoch.
        val c = Commit(type, name ?: g.name, g.epoch + 1, admins ?: g.adminPubkeys, members ?: g.members, newSecret())
        // Goes out under the old epoch's key, so members holding only that secret can read the
        // commit and learn the new one.
        send(gid, eventTemplate<Event>(COMMIT_KIND, json.encodeToString(Commit.serializer(), c), TimeUtils.now()), obligation = true)
        // Members ignore a non-admin's commit, and so does its sender.
        if (me !in g.adminPubkeys) return g
        // Only members new in this commit are welcomed, so removed members never get the new
        // secret. A disband welcomes no one. The sender applies its own commit at once rather than
        // waiting for sync.
        return apply(g, c).also { if (type != "disband") welcome(it, (it.members - g.members.toSet())) }
    }

    // Earlier secrets are kept, so events of older epochs can still be opened. Every apply
    // persists the whole state.
    private fun apply(g: GroupState, c: Commit): GroupState =
        g.copy(name = c.name, epoch = c.epoch, adminPubkeys = c.adminPubkeys, members = c.members, secrets = g.secrets + (c.epoch.toString() to c.secret), disbanded = c.type == "disband").also {
            groups[g.groupId] = it
            persist()
        }

    suspend fun create(name: String, members: List<String>): GroupState {
        // Every invitee needs a key package. One missing throws before any state is stored or any
        // welcome is sent.
        members.forEach { requireKeyPackage(it) }
        // Epoch 0 with the creator as sole admin. The creator is listed first and duplicate
        // members collapse to one.
        val g = GroupState(Hex.encode(Secp256k1.newPrivateKey()), name, 0, listOf(me), (listOf(me) + members).distinct(), mapOf("0" to newSecret()))
        groups[g.groupId] = g
        persist()
        // Each member except the creator gets a welcome.
        welcome(g, g.members - me)
        return g
    }

    suspend fun add(gid: String, user: String): GroupState {
        requireKeyPackage(user)
        // Throws when the group is not held here, but only after the key package query. Adding an
        // existing member leaves the list unchanged yet still commits a new epoch.
        return commit(gid, "add", members = (groupView(gid)!!.members + user).distinct())
    }

    private suspend fun welcome(g: GroupState, to: List<String>) {
        // A welcome carries only the secret of its own epoch, so a new member cannot open events
        // of earlier epochs.
        val body = json.encodeToString(GroupState.serializer(), g.copy(secrets = mapOf(g.epoch.toString() to g.secret())))
        to.forEach { user -> GiftWrap.wrap(GiftWrap.rumor(me, eventTemplate<Event>(WELCOME_KIND, body, TimeUtils.now()) { add(arrayOf("h", g.groupId)) }), signer, user).also { saw(it); client().publish(it) } }
    }

    /** Takes up welcomes addressed to this account; returns the groups they added. */
    suspend fun processWelcomes(): List<GroupState> {
        // Wraps that fail to unwrap are skipped, as are welcomes whose content does not decode.
        val wraps = client().query(listOf(Filter(kinds = listOf(GiftWrap.WRAP_KIND), tags = mapOf("p" to listOf(me))))).onEach(saw)
        // Oldest first, so successive welcomes for one group move its epoch forward in order.
        return wraps.mapNotNull { runCatching { GiftWrap.unwrap(it, signer) }.getOrNull() }.filter { it.kind == WELCOME_KIND }.sortedBy { it.createdAt }.mapNotNull { w ->
            val g = runCatching { json.decodeFromString(GroupState.serializer(), w.content) }.getOrNull() ?: return@mapNotNull null
            val known = groups[g.groupId]
            // A welcome is taken only if it is signed by an admin named in the welcome itself,
            // lists this account as a member, and is newer than the epoch held.
            if (w.pubKey !in g.adminPubkeys || me !in g.members || (known != null && known.epoch >= g.epoch)) return@mapNotNull null
            // Secrets already held are merged in, so epochs known before stay readable.
            g.copy(secrets = (known?.secrets ?: emptyMap()) + g.secrets).also { groups[it.groupId] = it }
        }.also { if (it.isNotEmpty()) persist() }
    }

    /** Reads the group's events from the relays, applying admins' commits in epoch order. */
    suspend fun sync(gid: String): GroupState? {
        // Null for an unknown group. A disbanded group is still synced.
        val g0 = groups[gid] ?: return null
        val outer = client().query(listOf(Filter(kinds = listOf(GROUP_EVENT_KIND), tags = mapOf("h" to listOf(gid))))).onEach(saw)
            .sortedWith(compareBy<Event>({ it.tagValue("epoch")?.toLongOrNull() ?: -1 }, { it.createdAt }, { it.id }))
        val messages = mutableListOf<Event>()
        val done = HashSet<String>()
        var g = g0
        var progress = true
        // Applying a commit yields the secret of the next epoch, so passes repeat until one
        // applies nothing.
        while (progress) {
            progress = false
            for (o in outer) {
                if (o.id in done) continue
                val epoch = o.tagValue("epoch")?.toLongOrNull() ?: continue
                // Not marked done, so a later pass retries the event once a commit supplies its
                // epoch's secret.
                if (g.secrets[epoch.toString()] == null) continue
                // Marked done before opening, so an event that fails to open is not retried in
                // later passes.
                done += o.id
                val ev = open(gid, o) ?: continue
                if (ev.kind != COMMIT_KIND) {
                    messages += ev.also(saw)
                    continue
                }
                val c = runCatching { json.decodeFromString(Commit.serializer(), ev.content) }.getOrNull() ?: continue
                // Applied only if it is for the current epoch, moves exactly one epoch, and is
                // signed by an admin of the current state. Any other commit is read and dropped.
                if (epoch == g.epoch && c.epoch == epoch + 1 && ev.pubKey in g.adminPubkeys) {
                    g = apply(g, c)
                    progress = true
                }
            }
        }
        inner[gid] = messages
        return g
    }

    /** Welcomes, then every known group. */
    suspend fun syncAll() {
        processWelcomes()
        // Walks a copy of the keys while sync writes back into the map.
        groups.keys.toList().forEach { sync(it) }
    }

    /** Live outer events of the relays. */
    fun subscribe(filter: Filter) = client().subscribe(listOf(filter))

    /** The inner event of one outer group event, when this account holds its epoch's secret. */
    fun open(gid: String, outer: Event): Event? {
        // Null when the group or its epoch secret is unknown, or the event has no epoch tag.
        val secret = groups[gid]?.secrets?.get(outer.tagValue("epoch") ?: return null) ?: return null
        // Null when decryption or parsing fails, or when the inner id or signature does not
        // verify.
        return runCatching { Event.fromJson(Nip44v2.decrypt(outer.content, key(secret))) }.getOrNull()?.takeIf { it.verify() }
    }

    /** The inner (non-commit) events of [gid] read by the last [sync], oldest first. */
    fun messages(gid: String): List<Event> = inner[gid]?.sortedBy { it.createdAt } ?: emptyList()

    companion object {
        const val KEY_PACKAGE_KIND = 443
        const val WELCOME_KIND = 444
        const val GROUP_EVENT_KIND = 445

        /** Inner event kind of a stand-in commit (no public spec gives one). */
        const val COMMIT_KIND = 4450
    }
}
