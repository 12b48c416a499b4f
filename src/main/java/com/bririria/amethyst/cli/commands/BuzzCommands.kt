/*
 * Treats a marmot group's messages as a chat channel: posting, reading, a live console, joining,
 * attesting agents and summarising members, plus one gift-wrapped direct message that uses no
 * group. Most commands run through `groupCommand` and call `memberGroup`, which resolves the first
 * positional and stops unless this account belongs to the group. Reads go through `channelEvents`,
 * which keeps only channel kinds tagged with this group. Events are printed through `asMap`, which
 * round-trips each event's JSON into a map.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.quartz.buzz.stream.StreamMessagePinnedEvent
import com.bririria.quartz.buzz.stream.StreamMessageScheduledEvent
import com.bririria.quartz.buzz.stream.StreamMessageV2Event
import com.bririria.quartz.buzz.stream.StreamReminderEvent
import com.bririria.quartz.buzz.stream.SystemMessageEvent
import com.bririria.quartz.buzz.stream.SystemMessagePayload
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip17Dm.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** `amy buzz …`: channels where the channel is a marmot group and events travel inside it. */
object BuzzCommands {
    /**
     * Only these kinds count as channel traffic, so other event kinds sent inside the same group
     * are left out of reads, the console and persona counts.
     */
    private val CHANNEL_KINDS = setOf(StreamMessageV2Event.KIND, StreamMessagePinnedEvent.KIND, StreamMessageScheduledEvent.KIND, StreamReminderEvent.KIND, SystemMessageEvent.KIND)

    /** The group named by the first positional; fails unless this account is a member. */
    internal fun Context.memberGroup(pos: List<String>): String = resolveGroupId(pos.need(0, "group")).also { if (!marmot.isMember(it)) fail("not a member of group $it") }

    /**
     * Both the kind and the channel tag must match, so a channel-kind event tagged for another
     * group is dropped.
     */
    internal fun Context.channelEvents(gid: String): List<Event> = marmot.messages(gid).filter { it.kind in CHANNEL_KINDS && it.channelOf() == gid }

    private fun Event.channelOf() = com.bririria.quartz.buzz.stream.channel(tags)

    /**
     * Serialising to JSON and parsing it back gives output with the same field names as the
     * event's JSON form.
     */
    private fun Event.asMap(): Map<String, Any?> = Output.mapper.readValue(toJson(), MessageMapTypeReference())

    suspend fun join(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            ctx.marmot.send(gid, SystemMessageEvent.build(gid, SystemMessagePayload(SystemMessagePayload.JOINED, ctx.signer.pubKey)))
            ctx.marmot.groupView(gid)!!.view()
        }

    suspend fun post(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val mentions = args.flags("--mention")
        val broadcast = args.bool("--broadcast")
        return groupCommand(dataDir, args) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            // The second positional is the text; each `--mention` is converted with
            // `requireUserHex`, and `--broadcast` is passed as a flag on the event.
            val ev = ctx.marmot.send(gid, StreamMessageV2Event.build(gid, pos.need(1, "text"), mentions.map { ctx.requireUserHex(it) }, broadcast))
            mapOf("id" to ev.id, "group_id" to gid)
        }
    }

    suspend fun read(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val limit = args.int("--limit")
        val since = args.long("--since")
        return groupCommand(dataDir, args) { ctx, pos ->
            val events = ctx.channelEvents(ctx.memberGroup(pos)).filter { since == null || it.createdAt >= since }
            (limit?.let { events.takeLast(it) } ?: events).map { it.asMap() }
        }
    }

    /** Prints the channel's messages as they arrive and posts each line read from stdin, until end of input. */
    suspend fun console(dataDir: DataDir, rest: Array<String>): Int =
        Context.use(dataDir) { ctx ->
            val args = Args(rest)
            val pos = args.positionals()
            args.rejectUnknown()
            // All groups are synced before membership is checked and before the backlog is
            // recorded.
            ctx.marmot.syncAll()
            val gid = ctx.memberGroup(pos)
            // Messages already present are marked as seen, so the console shows only messages that
            // arrive after it starts.
            val seen = ctx.channelEvents(gid).map { it.id }.toMutableSet()
            suspend fun printNew() {
                ctx.marmot.sync(gid)
                // `seen.add` is true only for an unseen id, so the filter prints each event once
                // and marks it in the same step.
                ctx.channelEvents(gid).filter { seen.add(it.id) }.forEach { Output.emit(it.asMap()) }
            }
            coroutineScope {
                // The poller waits one second before each sync, so new messages appear with at
                // most about a second's delay.
                val poller = launch { while (true) { delay(1000); printNew() } }
                while (true) {
                    // The blocking read runs on the IO dispatcher so it does not hold up the
                    // poller; a null at end of input ends the loop.
                    val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
                    // Blank lines are not sent.
                    if (line.isNotBlank()) ctx.marmot.send(gid, StreamMessageV2Event.build(gid, line))
                }
                // After the poller stops, one last `printNew` prints whatever arrived since its
                // final pass, including lines just sent.
                poller.cancel()
                printNew()
            }
            0
        }

    suspend fun dm(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val to = ctx.requireUserHex(pos.need(0, "user"))
            val wrap = GiftCommands.sendWrapped(ctx, ChatMessage.build(to, pos.need(1, "text")), to)
            mapOf("id" to wrap.id, "recipient" to to)
        }

    suspend fun attest(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.adminGroup(pos)
            val user = ctx.requireUserHex(pos.need(1, "user"))
            // The user must already be a member, compared by hex pubkey.
            if (ctx.marmot.memberPubkeys(gid).none { it.pubkey == user }) fail("$user is not a member of $gid")
            val ev = ctx.marmot.send(gid, SystemMessageEvent.build(gid, SystemMessagePayload(SystemMessagePayload.ATTEST, user)))
            mapOf("id" to ev.id, "group_id" to gid, "agent" to user)
        }

    /** Members with how many messages each posted and who attested it as an agent, most active first. */
    suspend fun personas(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.memberGroup(pos)
            val view = ctx.marmot.groupView(gid)!!
            val events = ctx.channelEvents(gid)
            // Only plain channel posts are counted, and a member who posted nothing gets 0.
            val counts = view.members.associateWith { m -> events.count { it.kind == StreamMessageV2Event.KIND && it.pubKey == m } }
            // Only attestations signed by current admins count. Because `toMap` keeps the last
            // pair per key, a user attested twice shows the admin of the later event in message
            // order.
            val attestedBy =
                events.filterIsInstance<SystemMessageEvent>().filter { it.pubKey in view.adminPubkeys }
                    .mapNotNull { e -> e.payload()?.takeIf { it.type == SystemMessagePayload.ATTEST }?.pubkey?.let { it to e.pubKey } }.toMap()
            counts.entries.sortedWith(ValueDescendingComparator<Any>()).map { (m, n) ->
                mapOf("pubkey" to m, "messages" to n, "admin" to (m in view.adminPubkeys), "agent" to (m in attestedBy), "attested_by" to attestedBy[m])
            }
        }
}
