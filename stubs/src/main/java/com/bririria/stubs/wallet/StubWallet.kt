// STAND-IN: a Lightning wallet service that answers CLINK offer (kind 21001) and debit (kind 21002)
// requests (BOLT 11, and BOLT 12 invoice requests it answers with a signed invoice) over a relay with its own key. It keeps a ledger and budgets, issues invoices and
// records payments with a preimage, and pays nothing real.
// Start: java -cp target/amy.jar com.bririria.stubs.wallet.StubWalletKt ws://127.0.0.1:7777
package com.bririria.stubs.wallet

import com.bririria.quartz.bolt12.Bolt12
import com.bririria.quartz.bolt12.Bolt12Message
import com.bririria.quartz.bolt12.Tlv
import com.bririria.quartz.experimental.clink.ClinkPointer
import com.bririria.quartz.experimental.clink.client.ClinkClient
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class StubWallet(
    relayUrl: String,
    var balanceSats: Long = 100_000,
) {
    val key = NostrSignerInternal.generate()
    private val relay = NormalizedRelayUrl.normalize(relayUrl)
    private val client = NostrClient(listOf(relay))
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val ndebit = ClinkPointer(ClinkPointer.NDEBIT, key.pubKey, relay.url, "debit").encode()
    val noffer = ClinkPointer(ClinkPointer.NOFFER, key.pubKey, relay.url, "coffee").encode()

    private class Budget(val amount: Long, val window: Long, var start: Long, var spent: Long)

    private val budgets = HashMap<String, Budget>()
    val issued = HashMap<String, Long>()
    val payments = mutableListOf<Pair<String, Long>>()

    fun start() =
        apply {
            val opened = CompletableDeferred<Unit>()
            scope.launch {
                client.subscribe(listOf(Filter(kinds = listOf(ClinkClient.OFFER_KIND, ClinkClient.DEBIT_KIND), tags = mapOf("p" to listOf(key.pubKey)))), opened = opened)
                    .collect { ev -> runCatching { answer(ev) }.onFailure { System.err.println("[wallet] ${it.message}") } }
            }
            runBlocking { opened.await() }
        }

    fun stop() = scope.cancel().also { client.close() }

    private suspend fun answer(req: Event) {
        val body = Json.parseToJsonElement(key.nip44Decrypt(req.content, req.pubKey)).jsonObject
        val reply = synchronized(this) { if (req.kind == ClinkClient.OFFER_KIND) offer(body) else debit(req.pubKey, body) }
        val ev = key.sign(eventTemplate<Event>(req.kind, key.nip44Encrypt(JsonObject(reply.mapValues { JsonPrimitive(it.value.toString()) }).toString(), req.pubKey), TimeUtils.now()) {
            add(arrayOf("e", req.id))
            add(arrayOf("p", req.pubKey))
        })
        client.publish(ev)
    }

    private fun refuse(error: String, code: Int) = mapOf("res" to "GFY", "error" to error, "code" to code)

    /** An invoice of this wallet for the offer: the asked amount, else the offer's price (21 sats). */
    private fun offer(body: JsonObject): Map<String, Any> {
        val amount = body["amount_sats"]?.jsonPrimitive?.longOrNull ?: 21
        // The invoice is only shaped like a BOLT 11 invoice, with a random tail and no signature,
        // so no real node could decode or pay it.
        val invoice = "lnbc${amount * 10}n1standin${Hex.encode(Secp256k1.newPrivateKey()).take(20)}"
        issued[invoice] = amount
        return mapOf("res" to "ok", "bolt11" to invoice, "amount_sats" to amount)
    }

    private fun debit(who: String, body: JsonObject): Map<String, Any> {
        val budget = body["budget_sats"]?.jsonPrimitive?.longOrNull
        if (budget != null) {
            val window = when (body["frequency"]?.jsonPrimitive?.content) { "day" -> 86400L; "week" -> 604800L; "month" -> 2592000L; else -> return refuse("unknown frequency", 1) }
            budgets[who] = Budget(budget, window, TimeUtils.now(), 0)
            return mapOf("res" to "ok", "budget_sats" to budget, "frequency" to body.getValue("frequency").jsonPrimitive.content)
        }
        val bolt12 = body["bolt12"]?.jsonPrimitive?.content?.let { bolt12Invoice(it) ?: return refuse("invalid invoice request", 4) }
        val invoice = bolt12?.first ?: body["bolt11"]?.jsonPrimitive?.content ?: return refuse("missing bolt11", 1)
        val amount = bolt12?.second ?: amountSats(invoice) ?: body["amount_sats"]?.jsonPrimitive?.longOrNull ?: return refuse("amount needed for a zero-amount invoice", 1)
        val b = budgets[who] ?: return refuse("no budget granted", 3)
        if (TimeUtils.now() - b.start >= b.window) b.start = TimeUtils.now().also { b.spent = 0 }
        if (b.spent + amount > b.amount) return refuse("over budget: ${b.amount - b.spent} sats left", 5)
        if (amount > balanceSats) return refuse("insufficient balance", 6)
        b.spent += amount
        balanceSats -= amount
        payments += invoice to amount
        // Unless this wallet made a BOLT 12 invoice, the preimage is random and matches no payment
        // hash, whereas a real payment's preimage hashes to the invoice's payment hash.
        return mapOf("res" to "ok", "preimage" to (preimages.remove(invoice) ?: Hex.encode(Secp256k1.newPrivateKey())), "amount_sats" to amount) + (if (bolt12 != null) mapOf("invoice" to invoice) else emptyMap())
    }

    private val preimages = HashMap<String, String>()

    /** Standing in for the Lightning network: a signed BOLT 12 invoice answering [lnr], and its amount in sats. */
    private fun bolt12Invoice(lnr: String): Pair<String, Long>? {
        val req = runCatching { Bolt12.decode(lnr) }.getOrNull()?.takeIf { it.hrp == "lnr" && it.verify() } ?: return null
        val msat = (req[82] ?: req[8])?.let { Bolt12.readTu64(it) } ?: return null
        val preimage = Secp256k1.newPrivateKey()
        val records =
            req.records.filter { it.type != 240L } + Tlv(164, Bolt12.tu64(TimeUtils.now())) + Tlv(168, Secp256k1.sha256(preimage)) + Tlv(170, Bolt12.tu64(msat)) +
                Tlv(176, byteArrayOf(2) + Hex.decode(key.pubKey))
        val invoice = Bolt12Message("lni", records.sortedBy { it.type }).signed(key.privKey).encode()
        preimages[invoice] = Hex.encode(preimage)
        return invoice to msat / 1000
    }

    companion object {
        /** The amount a BOLT 11 invoice's human-readable part names (`lnbc<n><m|u|n|p>`), in sats. */
        fun amountSats(invoice: String): Long? {
            val m = Regex("^ln[a-z]+?(\\d+)([munp]?)1").find(invoice.lowercase()) ?: return null
            val n = m.groupValues[1].toLong()
            val msat = when (m.groupValues[2]) { "m" -> n * 100_000_000; "u" -> n * 100_000; "n" -> n * 100; "p" -> n / 10; else -> n * 100_000_000_000 }
            return msat / 1000
        }
    }
}

fun main(args: Array<String>) {
    val w = StubWallet(args.firstOrNull() ?: "ws://127.0.0.1:7777").start()
    println("stand-in wallet ${w.key.pubKey}\nndebit: ${w.ndebit}\nnoffer: ${w.noffer}")
    Thread.currentThread().join()
}
