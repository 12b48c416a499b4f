// STAND-IN: a small Blossom blob server (BUD-01/02/04/09) for running and testing amy.
// Blobs are files named by their sha256; uploads, mirrors and deletes need a kind-24242
// authorization. Start: java -cp target/amy.jar com.bririria.stubs.blossom.StubBlossomKt PORT DIR
package com.bririria.stubs.blossom

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.Executors

class StubBlossom(
    port: Int,
    private val dir: File,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val owners = HashMap<String, MutableSet<String>>()
    private val uploaded = HashMap<String, Long>()
    val reports = mutableListOf<Event>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    private class Refused(val code: Int, message: String) : Exception(message)

    init {
        dir.mkdirs()
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { fail(ex, it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun fail(ex: HttpExchange, e: Throwable) {
        val code = (e as? Refused)?.code ?: 500
        ex.responseHeaders.add("X-Reason", e.message ?: "error")
        ex.sendResponseHeaders(code, -1)
        ex.close()
    }

    private fun reply(ex: HttpExchange, body: String) {
        val bytes = body.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun descriptor(sha: String) =
        buildJsonObject {
            put("url", JsonPrimitive("$url/$sha"))
            put("sha256", JsonPrimitive(sha))
            put("size", JsonPrimitive(File(dir, sha).length()))
            // Every descriptor reports this one fixed type, whatever the blob holds; BUD-02
            // descriptors give the blob's own MIME type.
            put("type", JsonPrimitive("application/octet-stream"))
            put("uploaded", JsonPrimitive(uploaded[sha] ?: 0))
        }

    /** The authorization's signer, after checking its signature, kind, verb, expiry and blob hash. */
    private fun authorize(ex: HttpExchange, verb: String, sha: String): String {
        val header = ex.requestHeaders.getFirst("Authorization") ?: throw Refused(401, "missing authorization")
        val ev = runCatching { Event.fromJson(Base64.getDecoder().decode(header.removePrefix("Nostr ")).decodeToString()) }.getOrNull() ?: throw Refused(401, "unreadable authorization")
        if (!ev.verify() || ev.kind != 24242) throw Refused(401, "invalid authorization event")
        if (ev.tagValue("t") != verb) throw Refused(401, "authorization is not for $verb")
        // Only the expiration is tested; BUD-01 also requires the event's created_at to lie in the
        // past, which this stub never checks.
        if ((ev.expiration() ?: 0) <= TimeUtils.now()) throw Refused(401, "authorization expired")
        if (sha !in ev.tagValues("x")) throw Refused(401, "authorization does not cover blob $sha")
        return ev.pubKey
    }

    private fun store(bytes: ByteArray, who: String): String {
        val sha = Hex.encode(Secp256k1.sha256(bytes))
        File(dir, sha).writeBytes(bytes)
        owners.getOrPut(sha) { mutableSetOf() }.add(who)
        uploaded.putIfAbsent(sha, TimeUtils.now())
        return sha
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val body = ex.requestBody.readBytes()
        // A mirror's source is fetched outside the lock: it may be this very server.
        val mirrored = if (ex.requestMethod == "PUT" && path == "mirror") fetch(Json.parseToJsonElement(body.decodeToString()).jsonObject.getValue("url").jsonPrimitive.content) else null
        synchronized(this) { answer(ex, path, body, mirrored) }
        ex.close()
    }

    private fun fetch(src: String): ByteArray =
        runCatching { HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(src)).build(), HttpResponse.BodyHandlers.ofByteArray()) }.getOrNull()
            ?.takeIf { it.statusCode() == 200 }?.body() ?: throw Refused(404, "not found: $src")

    private fun answer(ex: HttpExchange, path: String, body: ByteArray, mirrored: ByteArray?) {
        when {
            ex.requestMethod == "PUT" && path == "upload" -> {
                val sha = Hex.encode(Secp256k1.sha256(body))
                store(body, authorize(ex, "upload", sha))
                reply(ex, descriptor(sha).toString())
            }
            mirrored != null -> {
                val sha = Hex.encode(Secp256k1.sha256(mirrored))
                store(mirrored, authorize(ex, "upload", sha))
                reply(ex, descriptor(sha).toString())
            }
            ex.requestMethod == "PUT" && path == "report" -> {
                val ev = Event.fromJson(body.decodeToString())
                if (!ev.verify() || ev.kind != 1984) throw Refused(400, "invalid report")
                reports.add(ev)
                reply(ex, "{}")
            }
            ex.requestMethod == "GET" && path.startsWith("list/") -> reply(ex, JsonArray(owners.filter { path.removePrefix("list/") in it.value }.keys.map(::descriptor)).toString())
            ex.requestMethod == "DELETE" -> {
                val who = authorize(ex, "delete", path)
                if (owners[path]?.remove(who) != true) throw Refused(403, "only the uploader may delete $path")
                if (owners[path]!!.isEmpty()) File(dir, path).delete().also { owners.remove(path) }
                reply(ex, "{}")
            }
            ex.requestMethod == "GET" || ex.requestMethod == "HEAD" -> {
                val f = File(dir, path.substringBefore('.'))
                if (!Hex.isHex64(f.name) || !f.exists()) throw Refused(404, "not found")
                if (ex.requestMethod == "HEAD") {
                    ex.responseHeaders.add("Content-Length", f.length().toString())
                    ex.sendResponseHeaders(200, -1)
                } else {
                    // Blobs go out with no Content-Type header in this stub, whereas BUD-01
                    // servers send the blob's MIME type.
                    ex.sendResponseHeaders(200, f.length())
                    ex.responseBody.use { it.write(f.readBytes()) }
                }
            }
            else -> throw Refused(400, "unsupported")
        }
    }
}

fun main(args: Array<String>) {
    val s = StubBlossom(args.firstOrNull()?.toInt() ?: 3000, File(args.getOrNull(1) ?: "blossom-blobs")).start()
    println("stand-in blossom server on ${s.url}")
}
