// STAND-IN: a small Cashu mint (NUT-00..05, 07, 11 as amy needs them) for running and testing amy.
// Blind signatures are real (BDHKE); its Lightning side is a stand-in that marks its own quotes paid.
// Start: java -cp target/amy.jar com.bririria.stubs.mint.StubMintKt PORT
package com.bririria.stubs.mint

import com.bririria.quartz.cashu.Bdhke
import com.bririria.quartz.cashu.Proof
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.UUID

class StubMint(port: Int) {
    @Serializable
    data class Output(val amount: Long, val id: String, val B_: String)

    @Serializable
    private data class MintRequest(val quote: String, val outputs: List<Output>)

    @Serializable
    private data class SwapRequest(val inputs: List<Proof>, val outputs: List<Output>)

    private class Quote(val id: String, val amount: Long, var state: String)

    private class Refused(message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val keys = (0..20).associate { (1L shl it) to Secp256k1.newPrivateKey() }
    private val pubs = keys.mapValues { Bdhke.pub(it.value) }
    val keysetId = "00" + Hex.encode(Secp256k1.sha256(*pubs.values.map { Hex.decode(it) }.toTypedArray())).take(14)
    private val quotes = HashMap<String, Quote>()
    private val spent = HashSet<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { ex ->
            val (code, body) =
                runCatching { 200 to synchronized(this) { handle(ex.requestMethod, ex.requestURI.path.removePrefix("/v1/"), ex.requestBody.readBytes().decodeToString()) } }
                    .getOrElse { 400 to buildJsonObject { put("detail", JsonPrimitive(it.message ?: "error")); put("code", JsonPrimitive(if (it is Refused) 11001 else 10000)) } }
            val bytes = body.toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun quoteJson(q: Quote) =
        buildJsonObject {
            put("quote", JsonPrimitive(q.id))
            // The request only looks like a BOLT 11 invoice: it is built from the amount and quote
            // id, carries no signature and cannot be paid, unlike a real mint's invoice.
            put("request", JsonPrimitive("lnbc${q.amount * 10}n1standin${q.id.take(8)}"))
            put("amount", JsonPrimitive(q.amount))
            put("state", JsonPrimitive(q.state))
            // The expiry is recomputed on each lookup and never enforced, so a quote here never
            // expires; a real mint fixes it when the quote is made.
            put("expiry", JsonPrimitive(TimeUtils.now() + 3600))
        }

    private fun sign(outputs: List<Output>) =
        buildJsonObject {
            put("signatures", JsonArray(outputs.map { o ->
                if (o.id != keysetId) throw Refused("unknown keyset ${o.id}")
                val k = keys[o.amount] ?: throw Refused("no key for amount ${o.amount}")
                buildJsonObject { put("amount", JsonPrimitive(o.amount)); put("id", JsonPrimitive(keysetId)); put("C_", JsonPrimitive(Bdhke.sign(o.B_, k))) }
            }))
        }

    /** A P2PK-locked proof (NUT-11) needs a Schnorr signature over sha256(secret) by the locked key. */
    private fun checkP2pk(p: Proof) {
        val secret = runCatching { Json.parseToJsonElement(p.secret).jsonArray }.getOrNull() ?: return
        if (secret[0].jsonPrimitive.content != "P2PK") return
        // Only the locked key is checked: NUT-11 tags such as locktime, refund keys, extra pubkeys
        // and n_sigs are ignored here, while a real mint honours them.
        val key = secret[1].jsonObject.getValue("data").jsonPrimitive.content.takeLast(64)
        val sigs = p.witness?.let { runCatching { Json.parseToJsonElement(it).jsonObject.getValue("signatures").jsonArray.map { s -> s.jsonPrimitive.content } }.getOrNull() } ?: emptyList()
        val msg = Secp256k1.sha256(p.secret.encodeToByteArray())
        if (sigs.none { runCatching { Secp256k1.verifySchnorr(Hex.decode(it), msg, Hex.decode(key)) }.getOrDefault(false) }) throw Refused("P2PK witness missing or invalid")
    }

    private fun handle(method: String, path: String, body: String): JsonObject =
        when {
            path == "keys" -> buildJsonObject {
                put("keysets", JsonArray(listOf(buildJsonObject {
                    put("id", JsonPrimitive(keysetId)); put("unit", JsonPrimitive("sat"))
                    put("keys", JsonObject(pubs.entries.associate { it.key.toString() to JsonPrimitive(it.value) }))
                })))
            }
            path == "keysets" -> buildJsonObject { put("keysets", JsonArray(listOf(buildJsonObject { put("id", JsonPrimitive(keysetId)); put("unit", JsonPrimitive("sat")); put("active", JsonPrimitive(true)) }))) }
            method == "POST" && path == "mint/quote/bolt11" -> {
                val amount = Json.parseToJsonElement(body).jsonObject.getValue("amount").jsonPrimitive.content.toLong()
                // Stand-in Lightning: the invoice counts as paid as soon as it is issued.
                quoteJson(Quote(UUID.randomUUID().toString(), amount, "PAID").also { quotes[it.id] = it })
            }
            method == "GET" && path.startsWith("mint/quote/bolt11/") -> quoteJson(quotes[path.substringAfterLast('/')] ?: throw Refused("unknown quote"))
            method == "POST" && path == "mint/bolt11" -> {
                val req = json.decodeFromString(MintRequest.serializer(), body)
                val q = quotes[req.quote] ?: throw Refused("unknown quote")
                if (q.state != "PAID") throw Refused("quote is ${q.state}")
                if (req.outputs.sumOf { it.amount } != q.amount) throw Refused("outputs do not add up to the quote")
                sign(req.outputs).also { q.state = "ISSUED" }
            }
            method == "POST" && path == "swap" -> {
                val req = json.decodeFromString(SwapRequest.serializer(), body)
                req.inputs.forEach { p ->
                    if (p.secret in spent) throw Refused("token already spent")
                    if (!Bdhke.verify(p.secret, p.C, keys[p.amount] ?: throw Refused("no key for amount"))) throw Refused("invalid proof")
                    checkP2pk(p)
                }
                if (req.inputs.map { it.secret }.toSet().size != req.inputs.size) throw Refused("duplicate inputs")
                if (req.inputs.sumOf { it.amount } != req.outputs.sumOf { it.amount }) throw Refused("inputs and outputs differ")
                // Blinded outputs are never recorded, so the same B_ can be signed twice here;
                // real mints refuse an output that was already signed.
                sign(req.outputs).also { spent += req.inputs.map { it.secret } }
            }
            else -> throw IllegalArgumentException("unsupported: $method $path")
        }
}

fun main(args: Array<String>) {
    val m = StubMint(args.firstOrNull()?.toInt() ?: 3338).start()
    println("stand-in cashu mint on ${m.url}")
}
