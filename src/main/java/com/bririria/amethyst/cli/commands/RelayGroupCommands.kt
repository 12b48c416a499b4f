/*
 * Runs NIP-29 relay-group commands against a single relay. RelayGroupCall.run picks the relay and
 * lets the command read its own flags through a callback. It then opens a client on that relay
 * only for the duration of the block, which receives the call as its receiver. Writes go through
 * publish, which tags each event with the group id and stores accepted ones locally. Reads go
 * through fetch, which also stores whatever it returns. The described map, keyed by group id and
 * then by kind, feeds info, which flattens it into output fields.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import java.security.SecureRandom

/** One NIP-29 call: the relay (`--relay`, else the first saved one), a client on it, and the positionals. */
internal class RelayGroupCall(val ctx: Context, val relay: NormalizedRelayUrl, val client: NostrClient, val pos: List<String>) {
    /** Publishes a group event to the relay; a refusal is an exit-1 error with its message. */
    suspend fun publish(kind: Int, gid: String, vararg tags: Array<String>): Event {
        // The h tag carrying the group id comes first, ahead of any extra tags; the content is
        // empty and the creation time is now.
        val ev = ctx.sign(eventTemplate<Event>(kind, "", TimeUtils.now()) { add(arrayOf("h", gid)); tags.forEach { add(it) } })
        // getValue requires the publish result to hold an entry for this relay and throws when
        // that key is missing.
        val r = client.publish(ev).getValue(relay)
        if (!r.accepted) fail("relay refused: ${r.message}")
        // The event reaches the local store only after the relay accepted it, so a refused write
        // leaves nothing behind locally.
        ctx.store.insert(ev)
        return ev
    }

    /**
     * Every returned event is inserted into the local store before the list is returned.
     */
    suspend fun fetch(filter: Filter): List<Event> = client.query(listOf(filter)).onEach { ctx.store.insert(it) }

    /** The newest relay description of each group, by kind: 39000 metadata, 39001 admins, 39002 members. */
    suspend fun described(gids: List<String>? = null): Map<String, Map<Int, Event>> =
        fetch(Filter(kinds = listOf(39000, 39001, 39002), tags = gids?.let { mapOf("d" to it) }))
            .groupBy { it.dTag() }.mapValues { (_, evs) -> evs.groupBy { it.kind }.mapValues { e -> e.value.maxBy { it.createdAt } } }

    companion object {
        /**
         * The steps run in a fixed order: --relay is read first, then the caller's flags callback,
         * and only then command. Values the callback captures into local vars are therefore set
         * before the block runs.
         */
        suspend fun run(dataDir: DataDir, rest: Array<String>, flags: (Args) -> Unit = {}, block: suspend RelayGroupCall.() -> Any?): Int {
            val args = Args(rest)
            // An explicit --relay that does not normalize is a usage error. Without --relay the
            // first saved relay is used, and having none saved is a failure.
            val relay = args.flag("--relay")?.let { NormalizedRelayUrl.normalizeOrNull(it) ?: usage("--relay takes a ws:// or wss:// URL") } ?: dataDir.relays().firstOrNull() ?: fail("no relay: give --relay or run `amy init --relay URL`")
            flags(args)
            return command(dataDir, args) { ctx, pos -> NostrClient(listOf(relay)).use { RelayGroupCall(ctx, relay, it, pos).block() } }
        }
    }
}

/**
 * Missing descriptions fall back to defaults: with no 39000 event the name is null and closed is
 * false, and missing 39001 or 39002 events give empty lists. A group counts as closed when any
 * 39000 tag begins with "closed".
 */
private fun Map<Int, Event>.info(gid: String) =
    mapOf(
        "group_id" to gid,
        "name" to get(39000)?.tagValue("name"),
        "closed" to (get(39000)?.tags?.any { it.firstOrNull() == "closed" } ?: false),
        "admins" to (get(39001)?.tagValues("p") ?: emptyList()),
        "members" to (get(39002)?.tagValues("p") ?: emptyList()),
    )

object RelayGroupCommands {
    suspend fun create(dataDir: DataDir, rest: Array<String>): Int {
        var closed = false
        return RelayGroupCall.run(dataDir, rest, { closed = it.bool("--closed") }) {
            // The group id is 8 random bytes in hex, which gives 16 characters.
            val gid = Hex.encode(ByteArray(8).also { SecureRandom().nextBytes(it) })
            // The first positional is the required name. With --closed, a bare one-element closed
            // tag is added; otherwise spreading the empty array adds nothing.
            publish(9007, gid, arrayOf("name", pos.need(0, "name")), *(if (closed) arrayOf(arrayOf("closed")) else emptyArray()))
            mapOf("group_id" to gid, "relay" to relay.url, "closed" to closed)
        }
    }

    suspend fun join(dataDir: DataDir, rest: Array<String>): Int {
        var code: String? = null
        return RelayGroupCall.run(dataDir, rest, { code = it.flag("--code") }) {
            val gid = pos.need(0, "group")
            // A --code captured by the flags callback is sent as a code tag; without it, only the
            // h tag goes out.
            publish(9021, gid, *(code?.let { arrayOf(arrayOf("code", it)) } ?: emptyArray()))
            mapOf("group_id" to gid, "joined" to true)
        }
    }

    suspend fun leave(dataDir: DataDir, rest: Array<String>): Int =
        RelayGroupCall.run(dataDir, rest) {
            val gid = pos.need(0, "group")
            publish(9022, gid)
            mapOf("group_id" to gid, "left" to true)
        }
}

object RelayGroupReadCommands {
    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        RelayGroupCall.run(dataDir, rest) { described().map { (gid, d) -> d.info(gid).let { it - "admins" - "members" + ("member_count" to (it["members"] as List<*>).size) } } }

    suspend fun info(dataDir: DataDir, rest: Array<String>): Int =
        RelayGroupCall.run(dataDir, rest) {
            val gid = pos.need(0, "group")
            // Only this group's d tag is queried, and a group with no description events on the
            // relay is reported as missing.
            described(listOf(gid))[gid]?.info(gid) ?: fail("no group $gid on $relay")
        }

    suspend fun browse(dataDir: DataDir, rest: Array<String>): Int {
        var limit: Int? = null
        return RelayGroupCall.run(dataDir, rest, { limit = it.int("--limit") }) {
            // Fetches every event tagged h with this group id, capped by --limit when given. The
            // events are sorted newest first and printed as their raw JSON trees.
            fetch(Filter(tags = mapOf("h" to listOf(pos.need(0, "group"))), limit = limit)).sortedByDescending { it.createdAt }.map { Output.mapper.readTree(it.toJson()) }
        }
    }
}

object RelayGroupModerationCommands {
    suspend fun invite(dataDir: DataDir, rest: Array<String>): Int =
        RelayGroupCall.run(dataDir, rest) {
            val gid = pos.need(0, "group")
            // The invite code is 6 random bytes in hex, giving 12 characters, and it is returned
            // so it can be handed out.
            val code = Hex.encode(ByteArray(6).also { SecureRandom().nextBytes(it) })
            publish(9009, gid, arrayOf("code", code))
            mapOf("group_id" to gid, "code" to code)
        }

    suspend fun putUser(dataDir: DataDir, rest: Array<String>): Int {
        var role: String? = null
        return RelayGroupCall.run(dataDir, rest, { role = it.flag("--role") }) {
            val gid = pos.need(0, "group")
            val user = ctx.requireUserHex(pos.need(1, "user"))
            // listOfNotNull drops the role when --role is absent, which gives a two-element p tag;
            // otherwise the role becomes the third element.
            publish(9000, gid, listOfNotNull("p", user, role).toTypedArray())
            mapOf("group_id" to gid, "pubkey" to user, "role" to role)
        }
    }

    suspend fun removeUser(dataDir: DataDir, rest: Array<String>): Int =
        RelayGroupCall.run(dataDir, rest) {
            val gid = pos.need(0, "group")
            val user = ctx.requireUserHex(pos.need(1, "user"))
            // A removal sends only the p tag with the user's key, never a role.
            publish(9001, gid, arrayOf("p", user))
            mapOf("group_id" to gid, "pubkey" to user, "removed" to true)
        }
}
