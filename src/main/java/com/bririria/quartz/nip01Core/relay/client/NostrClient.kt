/*
 * Talks to relays over the JDK WebSocket, with one `Conn` per relay created on the first `conn()`
 * call and cached in `conns`. Each `Conn` is also the socket listener. It joins text fragments,
 * parses each message as a JSON array and routes it: EVENT, EOSE and CLOSED go to a
 * per-subscription channel keyed by subscription id, and OK goes to a pending publish keyed by
 * event id. `publish`, `query` and `subscribe` all go through `conn()`, and the reading calls then
 * go through `open()`. `open()` registers a channel before sending REQ, and removes it and
 * attempts CLOSE afterwards. When the socket closes or fails, the `Conn` drops itself from
 * `conns`, closes its channels and fails pending publishes, so the next call reconnects.
 */
package com.bririria.quartz.nip01Core.relay.client

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.single.newSubId
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap

/** Relay answer to one published event. */
data class PublishResult(
    val accepted: Boolean,
    val message: String,
)

/** An [INostrClient] over the JDK's WebSocket: one connection per relay, opened on first use. */
class NostrClient(
    val relays: List<NormalizedRelayUrl>,
    private val timeoutMs: Long = 8000,
) : INostrClient,
    AutoCloseable {
    /**
     * One HTTP client builds every relay's socket.
     */
    private val http = HttpClient.newHttpClient()
    /**
     * Holds futures rather than finished connections, so concurrent callers for one relay share a
     * single handshake through `computeIfAbsent`.
     */
    private val conns = ConcurrentHashMap<NormalizedRelayUrl, CompletableFuture<Conn>>()

    /**
     * Inner so that `closed()` can remove this connection from the outer `conns` map.
     */
    private inner class Conn(
        val relay: NormalizedRelayUrl,
    ) : WebSocket.Listener {
        // Assigned in `conn()` once the handshake completes; callers only receive a `Conn` after
        // that, so `send` sees it set.
        lateinit var ws: WebSocket
        // Collects the fragments of one text message until a frame arrives with `last` set.
        private val buf = StringBuilder()
        // Serializes `sendText` calls, because a JDK WebSocket allows only one outstanding send at
        // a time.
        private val sendLock = Mutex()
        // Filled and emptied by `open()`; a message for an id not in this map is dropped.
        val subs = ConcurrentHashMap<String, Channel<JsonArray>>()
        // Filled by `publish`; an entry is removed by the first OK for that event id.
        val oks = ConcurrentHashMap<String, CompletableDeferred<PublishResult>>()

        // Returning null lets the socket reuse `data` at once. `request(1)` asks for the next
        // message; without it no further `onText` calls arrive.
        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            buf.append(data)
            if (last) {
                val text = buf.toString()
                buf.setLength(0)
                // A message that is not a JSON array, or that lacks the fields `handle` reads, is
                // only logged, and the connection stays open.
                runCatching { handle(Json.parseToJsonElement(text).jsonArray) }.onFailure { Log.w("NostrClient", "$relay: bad message: ${it.message}") }
            }
            webSocket.request(1)
            return null
        }

        // Dispatches on the message type in element 0, and ignores unknown types. `trySend` into
        // an unlimited channel only fails once the channel is closed.
        private fun handle(msg: JsonArray) {
            when (msg[0].jsonPrimitive.content) {
                "EVENT", "EOSE", "CLOSED" -> subs[msg[1].jsonPrimitive.content]?.trySend(msg)
                "OK" -> oks.remove(msg[1].jsonPrimitive.content)?.complete(PublishResult(msg[2].jsonPrimitive.boolean, msg.getOrNull(3)?.jsonPrimitive?.content ?: ""))
                "NOTICE" -> Log.w("NostrClient", "$relay: ${msg.getOrNull(1)?.jsonPrimitive?.content}")
            }
        }

        // A clean close from either side gets the same cleanup as an error.
        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? = null.also { closed("closed") }

        override fun onError(webSocket: WebSocket, error: Throwable) = closed(error.message ?: "error")

        // Removing the entry makes the next `conn()` reconnect. Closing the channels ends the read
        // loops in `queryOne` and `subscribe`. Pending publishes resolve as not accepted, with a
        // message such as "connection closed".
        private fun closed(why: String) {
            conns.remove(relay)
            subs.values.forEach { it.close() }
            oks.values.forEach { it.complete(PublishResult(false, "connection $why")) }
        }

        // String parts become JSON strings, and every other part must already be a `JsonElement`,
        // or the cast throws. For example, `send("CLOSE", id)` sends `["CLOSE","<id>"]`.
        suspend fun send(vararg parts: Any) {
            val text = buildJsonArray { parts.forEach { add(if (it is String) JsonPrimitive(it) else it as kotlinx.serialization.json.JsonElement) } }.toString()
            sendLock.withLock { ws.sendText(text, true).await() }
        }
    }

    /**
     * Returns null when the handshake fails or times out after `timeoutMs`. The failed future is
     * removed so that a later call tries again.
     */
    private suspend fun conn(relay: NormalizedRelayUrl): Conn? =
        runCatching {
            conns
                .computeIfAbsent(relay) {
                    val c = Conn(relay)
                    http.newWebSocketBuilder().connectTimeout(Duration.ofMillis(timeoutMs)).buildAsync(URI(relay.url), c).thenApply { c.ws = it; c }
                }.await()
        }.onFailure {
            conns.remove(relay)
            Log.w("NostrClient", "$relay: ${it.message ?: it}")
        }.getOrNull()

    /**
     * Opening the connection here also leaves it cached for later calls.
     */
    suspend fun reachable(relay: NormalizedRelayUrl): Boolean = conn(relay) != null

    /**
     * Sends to every relay in parallel. The result for each relay comes from the relay's OK
     * message, from a failed or closed connection, or from "timeout" after `timeoutMs`.
     */
    suspend fun publish(event: Event, to: List<NormalizedRelayUrl> = relays): Map<NormalizedRelayUrl, PublishResult> =
        coroutineScope {
            to.associateWith { relay ->
                async {
                    val c = conn(relay) ?: return@async PublishResult(false, "connection failed")
                    // Registered before sending, so an OK that arrives before `send` returns still
                    // finds its deferred.
                    val ok = CompletableDeferred<PublishResult>().also { c.oks[event.id] = it }
                    // A send failure is swallowed; that relay then ends in the timeout result,
                    // unless the connection closes first.
                    runCatching { c.send("EVENT", Json.parseToJsonElement(event.toJson())) }
                    withTimeoutOrNull(timeoutMs) { ok.await() } ?: PublishResult(false, "timeout")
                }
            }.mapValues { it.value.await() }
        }

    /** Events matching [filters] from every relay, each collected until EOSE or [idleMs] of silence. */
    suspend fun query(filters: List<Filter>, from: List<NormalizedRelayUrl> = relays, idleMs: Long = timeoutMs): List<Event> =
        coroutineScope { from.map { async { queryOne(it, filters, idleMs) } }.awaitAll().flatten().distinctBy { it.id } }

    /**
     * Collects the EVENT messages of one subscription. It stops at the first other message (EOSE
     * or CLOSED), at a closed channel, or when no message arrives within `idleMs`. The timeout
     * restarts for each message, so it does not cap the total time.
     */
    private suspend fun queryOne(relay: NormalizedRelayUrl, filters: List<Filter>, idleMs: Long): List<Event> {
        val out = mutableListOf<Event>()
        open(relay, filters) { ch ->
            while (true) {
                // `receiveCatching().getOrNull()` yields null on a closed channel, and
                // `withTimeoutOrNull` yields null on silence; both end the loop.
                val msg = withTimeoutOrNull(idleMs) { ch.receiveCatching().getOrNull() } ?: break
                if (msg[0].jsonPrimitive.content != "EVENT") break
                // Events that fail to parse or fail `verify()` are skipped without stopping the
                // loop.
                parse(msg)?.let { out.add(it) }
            }
        }
        return out
    }

    /** Live subscription: stored then new events, until the collector stops (which sends CLOSE); [opened] completes once a REQ is out. */
    fun subscribe(filters: List<Filter>, from: List<NormalizedRelayUrl> = relays, opened: CompletableDeferred<Unit>? = null): Flow<Event> =
        channelFlow {
            // Runs one coroutine per relay, and the flow ends when all of them finish. A relay
            // that cannot connect contributes no events. Completing `opened` a second time has no
            // effect, so the first relay to send its REQ completes it.
            from.forEach { relay ->
                launch {
                    open(relay, filters) { ch ->
                        // The REQ has gone out: what is published from here on reaches this subscription.
                        opened?.complete(Unit)
                        // EOSE and CLOSED parse to null and are skipped, so the loop runs until
                        // the channel closes or the collector cancels.
                        for (msg in ch) parse(msg)?.let { send(it) }
                    }
                }
            }
        }

    /**
     * If the relay cannot be reached, `block` never runs, so `queryOne` returns an empty list. The
     * channel is registered before REQ is sent, so events that arrive at once are kept. `finally`
     * removes it and attempts CLOSE, and any failure to send CLOSE is swallowed.
     */
    private suspend fun open(relay: NormalizedRelayUrl, filters: List<Filter>, block: suspend (Channel<JsonArray>) -> Unit) {
        val c = conn(relay) ?: return
        val subId = newSubId()
        // An unlimited buffer means the listener's `trySend` never waits on a slow reader.
        val ch = Channel<JsonArray>(Channel.UNLIMITED).also { c.subs[subId] = it }
        try {
            c.send("REQ", subId, *filters.map { it.toJsonObject() }.toTypedArray())
            block(ch)
        } finally {
            c.subs.remove(subId)
            runCatching { c.send("CLOSE", subId) }
        }
    }

    /**
     * In `["EVENT", subId, event]`, element 2 is the event object. Any other message type, an
     * unparseable event or one failing `verify()` gives null.
     */
    private fun parse(msg: JsonArray): Event? =
        if (msg[0].jsonPrimitive.content == "EVENT") runCatching { Event.fromJson(msg[2].toString()) }.getOrNull()?.takeIf { it.verify() } else null

    /**
     * Looks the ids up with a single filter, so the results keep the relay's order and can include
     * fewer events than `ids`.
     */
    override suspend fun fetchByIds(relay: NormalizedRelayUrl, ids: List<String>, idleTimeoutMs: Long): List<Event> = queryOne(relay, listOf(Filter(ids = ids)), idleTimeoutMs)

    override fun close() {
        // Only connections whose handshake has finished get a normal close frame; `getNow(null)`
        // gives null for pending ones, which are not waited on.
        conns.values.forEach { f -> f.getNow(null)?.let { runCatching { it.ws.sendClose(WebSocket.NORMAL_CLOSURE, "") } } }
        conns.clear()
    }
}
