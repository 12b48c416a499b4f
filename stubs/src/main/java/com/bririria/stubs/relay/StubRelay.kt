// STAND-IN: a small in-memory Nostr relay for running and testing amy without a real relay.
// NIP-01 REQ/EVENT/CLOSE/OK/EOSE/NOTICE, replaceable and addressable kinds, ephemeral kinds,
// NIP-09 deletions, NIP-40 expiry and NIP-29 groups (RelayGroups). Start: java -cp target/amy.jar com.bririria.stubs.relay.StubRelayKt PORT
package com.bririria.stubs.relay

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

open class StubRelay(
    port: Int,
) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    protected val events = LinkedHashMap<String, Event>()
    private val deleted = HashSet<String>()
    private val deletedAddresses = HashMap<String, Long>()
    val groups = RelayGroups()
    private val outbox = mutableListOf<Event>()
    private val subs = ConcurrentHashMap<WebSocket, MutableMap<String, List<Filter>>>()

    init {
        isReuseAddr = true
        // With a zero timeout Java-WebSocket never closes a connection that stops answering, so
        // such a connection stays in subs until the client closes it.
        connectionLostTimeout = 0 // no pings from the timer thread: every frame is sent from the selector thread
    }

    // Frames are decoded, and so answered, on the selector thread. Java-WebSocket's server loses the
    // write interest when a worker thread sends while the selector ends a write, and the frame then
    // waits until the client sends again; a send from the selector thread itself cannot race so.
    override fun queue(ws: WebSocketImpl) {
        val buf = ws.inQueue.poll() ?: return
        runCatching { ws.decode(buf) }.onFailure { System.err.println("[relay] $it") }
        pushBuffer.invoke(this, buf)
    }

    private companion object {
        /** The server's own buffer pool (private): a buffer goes back to it once decoded. */
        val pushBuffer = WebSocketServer::class.java.getDeclaredMethod("pushBuffer", ByteBuffer::class.java).apply { isAccessible = true }
    }

    val url get() = "ws://127.0.0.1:$port/"

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        subs[conn] = ConcurrentHashMap()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subs.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        System.err.println("[relay] $ex")
    }

    /** Counted down once the server listens; [getPort] is then the bound port. */
    val started = CountDownLatch(1)

    override fun onStart() = started.countDown()

    private fun json(v: Any): JsonElement =
        when (v) {
            is Event -> Json.parseToJsonElement(v.toJson())
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

    protected fun send(conn: WebSocket, vararg parts: Any) {
        runCatching { conn.send(JsonArray(parts.map(::json)).toString()) }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = runCatching { Json.parseToJsonElement(message).jsonArray }.getOrNull() ?: return send(conn, "NOTICE", "invalid: not a JSON array")
        when (msg.getOrNull(0)?.jsonPrimitive?.content) {
            "EVENT" -> {
                val ev = runCatching { Event.fromJson(msg[1].toString()) }.getOrNull() ?: return send(conn, "NOTICE", "invalid: bad event")
                synchronized(this) {
                    val (ok, why) = accept(ev)
                    send(conn, "OK", ev.id, ok, why)
                    if (ok) broadcast(ev)
                    val described = outbox.toList().also { outbox.clear() }
                    described.forEach { if (accept(it).first) broadcast(it) }
                }
            }
            "REQ" -> {
                val subId = msg[1].jsonPrimitive.content
                val filters = msg.drop(2).map { Filter.fromJsonObject(it.jsonObject) }
                subs[conn]?.put(subId, filters)
                val now = TimeUtils.now()
                val found = synchronized(this) { filters.flatMap { f -> events.values.filter { f.match(it) && !expired(it, now) }.sortedByDescending { it.createdAt }.let { l -> f.limit?.let { l.take(it) } ?: l } }.distinct() }
                found.forEach { send(conn, "EVENT", subId, it) }
                send(conn, "EOSE", subId)
            }
            "CLOSE" -> subs[conn]?.remove(msg[1].jsonPrimitive.content)
            else -> send(conn, "NOTICE", "unknown message")
        }
    }

    private fun expired(ev: Event, now: Long) = ev.expiration()?.let { it <= now } ?: false

    /** Stores [ev] by the NIP-01/09/40 rules; returns the OK flag and message. */
    protected open fun accept(ev: Event): Pair<Boolean, String> {
        if (!ev.verify()) return false to "invalid: bad id or signature"
        if (expired(ev, TimeUtils.now())) return false to "invalid: event has expired"
        if (ev.id in events) return true to "duplicate: already have this event"
        if (ev.id in deleted || (deletedAddresses[ev.address()] ?: -1) >= ev.createdAt) return false to "blocked: event was deleted"
        val (refusal, described) = groups.apply(ev) ?: ("" to emptyList())
        if (refusal.isNotEmpty()) return false to refusal
        outbox += described
        if (ev.isEphemeral()) return true to ""
        if (ev.isReplaceable() || ev.isAddressable()) {
            val old = events.values.firstOrNull { it.kind == ev.kind && it.address() == ev.address() }
            if (old != null) {
                if (old.createdAt > ev.createdAt || (old.createdAt == ev.createdAt && old.id < ev.id)) return false to "duplicate: a newer version is stored"
                events.remove(old.id)
            }
        }
        if (ev.kind == 5) {
            ev.tagValues("e").forEach { id -> if (events[id]?.pubKey == ev.pubKey) events.remove(id).also { deleted.add(id) } }
            ev.tagValues("a").filter { it.split(":").getOrNull(1) == ev.pubKey }.forEach { a ->
                deletedAddresses[a] = ev.createdAt
                events.values.filter { it.address() == a && it.createdAt <= ev.createdAt }.map { it.id }.forEach { events.remove(it) }
            }
        }
        events[ev.id] = ev
        return true to ""
    }

    /** Sends [ev] to every live subscription it matches. */
    protected fun broadcast(ev: Event) {
        subs.forEach { (conn, m) -> m.forEach { (subId, filters) -> if (filters.any { it.match(ev) }) send(conn, "EVENT", subId, ev) } }
    }
}

fun main(args: Array<String>) {
    val relay = StubRelay(args.firstOrNull()?.toInt() ?: 7777)
    relay.start()
    if (!relay.started.await(5, TimeUnit.SECONDS)) exitProcess(1)
    println("stand-in relay on ${relay.url}")
}
