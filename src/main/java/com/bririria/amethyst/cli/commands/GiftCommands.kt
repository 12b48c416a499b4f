/*
 * Sends and receives NIP-59 gift wraps for the context's account. `wrap` turns plain text into a
 * chat message, or JSON into an unsigned event template, then hands it to `sendWrapped`. That
 * function makes a rumour and wraps it for the recipient before publishing. `unwrap` uses
 * `receive`, which fetches wraps tagged to this account and keeps those that unwrap, counting the
 * rest as refused.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip17Dm.ChatMessage
import com.bririria.quartz.nip59Giftwrap.GiftWrap
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** `amy gift wrap|unwrap`: NIP-59 gift wraps to and from this account. */
object GiftCommands {
    suspend fun wrap(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val to = ctx.requireUserHex(pos.need(0, "user"))
            // Text starting with "{" after leading whitespace is taken as unsigned event JSON and
            // anything else as message text.
            val body = pos.need(1, "text or event json")
            val template = if (body.trimStart().startsWith("{")) unsignedTemplate(body) else ChatMessage.build(to, body)
            mapOf("id" to sendWrapped(ctx, template, to).id, "recipient" to to)
        }

    /** Wraps a rumour of [template] by this account for [to] and publishes it. */
    suspend fun sendWrapped(ctx: Context, template: EventTemplate<*>, to: String): Event =
        GiftWrap.wrap(GiftWrap.rumor(ctx.signer.pubKey, template), ctx.signer, to).also { ctx.publish(it) }

    /** The rumours wrapped for this account that unwrap and check out, newest first. */
    suspend fun receive(ctx: Context, limit: Int? = null): Pair<List<Event>, Int> {
        // --limit applies to the wraps the relays return, not to the rumours that survive
        // unwrapping.
        val wraps = ctx.fetch(Filter(kinds = listOf(GiftWrap.WRAP_KIND), tags = mapOf("p" to listOf(ctx.signer.pubKey)), limit = limit))
        // Wraps that throw while unwrapping are dropped rather than failing the command.
        val rumors = wraps.mapNotNull { runCatching { GiftWrap.unwrap(it, ctx.signer) }.getOrNull() }
        // The second value is the number of wraps that did not unwrap. For example, 10 wraps with
        // 7 rumours gives 3.
        return rumors.sortedByDescending { it.createdAt } to wraps.size - rumors.size
    }

    suspend fun unwrap(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val limit = args.int("--limit")
        return command(dataDir, args) { ctx, _ ->
            val (rumors, refused) = receive(ctx, limit)
            // Each rumour is re-parsed into a JSON tree so it prints as an object, not as a
            // string.
            mapOf("messages" to rumors.map { Output.mapper.readTree(it.toJson()) }, "refused" to refused)
        }
    }

    /**
     * Builds a template from event JSON: created_at defaults to now, tags to none and content to
     * "", but kind is required.
     */
    private fun unsignedTemplate(json: String): EventTemplate<Event> =
        runCatching {
            // Any failure here, including a missing kind or a non-object body, is turned into a
            // usage error carrying the parser's message.
            val o = Json.parseToJsonElement(json).jsonObject
            EventTemplate<Event>(
                o["created_at"]?.jsonPrimitive?.long ?: TimeUtils.now(),
                o.getValue("kind").jsonPrimitive.int,
                Event.parseTags(o["tags"]?.jsonArray ?: JsonArray(emptyList())),
                o["content"]?.jsonPrimitive?.content ?: "",
            )
        }.getOrElse { usage("not an unsigned event: ${it.message}") }
}
