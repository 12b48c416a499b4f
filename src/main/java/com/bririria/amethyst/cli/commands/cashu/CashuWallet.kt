/*
 * Keeps the wallet state in cashu.json and talks to a cashu mint over HTTP. WalletState is an
 * immutable snapshot that commands copy and then save through an atomic write. CashuWallet sends
 * JSON to `<mint>/v1/<path>` and turns any non-200 answer into a failure. It builds new proofs by
 * blinding one output per power of two in the amount, having the mint sign them, and unblinding
 * the results with the mint's published keys. The companion helpers make P2PK-locked secrets and
 * add the witness that unlocks them.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.SecureFileIO
import com.bririria.amethyst.cli.fail
import com.bririria.quartz.cashu.Bdhke
import com.bririria.quartz.cashu.Proof
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.utils.Hex
import kotlinx.coroutines.future.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom

/**
 * A bolt11 mint quote kept until it is paid; request is the payment request text the mint
 * returned.
 */
@Serializable
data class MintQuote(val mint: String, val quote: String, val amount: Long, val request: String)

/**
 * A proof paired with the URL of the mint it came from.
 */
@Serializable
data class HeldProof(val mint: String, val proof: Proof)

/** What the wallet keeps in `DIR/cashu.json`: the default mint, open quotes, proofs, and swept nutzaps. */
@Serializable
data class WalletState(
    val mint: String? = null,
    val quotes: List<MintQuote> = emptyList(),
    val proofs: List<HeldProof> = emptyList(),
    val swept: List<String> = emptyList(),
) {
    /**
     * The sum of all held proof amounts, across every mint.
     */
    val balance get() = proofs.sumOf { it.proof.amount }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A missing file yields an empty state, while a present but malformed file throws from
         * decoding.
         */
        fun load(dataDir: DataDir): WalletState = dataDir.file("cashu.json").takeIf { it.exists() }?.let { json.decodeFromString(serializer(), it.readText()) } ?: WalletState()

        fun WalletState.save(dataDir: DataDir) = SecureFileIO.writeTextAtomic(dataDir.file("cashu.json"), json.encodeToString(serializer(), this))
    }
}

/** One mint's NUT-03/04 endpoints, with blinding and unblinding done here. */
class CashuWallet(
    val mint: String,
) {
    /**
     * Each CashuWallet owns its own HTTP client and random source.
     */
    private val http = HttpClient.newHttpClient()
    private val random = SecureRandom()

    private suspend fun call(path: String, body: JsonElement? = null): JsonObject {
        // Trailing slashes are trimmed, so a mint URL ending in '/' gives no double slash before
        // v1.
        val req = HttpRequest.newBuilder(URI("${mint.trimEnd('/')}/v1/$path")).header("Content-Type", "application/json")
        // The request is a GET when body is null and otherwise a POST carrying the JSON text.
        val r = http.sendAsync((if (body == null) req.GET() else req.POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build(), HttpResponse.BodyHandlers.ofString()).await()
        // A body that is not a JSON object fails with the status code, even when that status is
        // 200.
        val o = runCatching { Json.parseToJsonElement(r.body()).jsonObject }.getOrElse { fail("mint $mint answered ${r.statusCode()}") }
        // A non-200 answer fails with the mint's detail field when present, and otherwise with the
        // raw body.
        if (r.statusCode() != 200) fail("mint refused: ${o["detail"]?.jsonPrimitive?.content ?: r.body()}")
        return o
    }

    private suspend fun keys(): Pair<String, Map<Long, String>> {
        // Only the first keyset in the answer is used. Its key names are parsed as amounts, so "8"
        // maps to 8L.
        val ks = call("keys").getValue("keysets").jsonArray.first().jsonObject
        return ks.getValue("id").jsonPrimitive.content to ks.getValue("keys").jsonObject.entries.associate { it.key.toLong() to it.value.jsonPrimitive.content }
    }

    private fun randomHex() = Hex.encode(ByteArray(32).also { random.nextBytes(it) })

    /** Blinds outputs for [amount] in powers of two, sends them to [path] with [extra], and unblinds the signatures. */
    private suspend fun outputs(path: String, amount: Long, secretFor: () -> String, extra: Pair<String, JsonElement>): List<Proof> {
        val (keyset, pubs) = keys()
        // Splits the amount into its set bits, one output per bit, so 13 gives 1, 4 and 8. Bits 0
        // to 62 cover every positive Long, and zero gives no outputs.
        val parts = (0..62).map { 1L shl it }.filter { amount and it != 0L }
        // Each output gets its own secret and a fresh random blinding factor.
        val blinds = parts.map { Triple(it, secretFor(), Secp256k1.newPrivateKey()) }
        val outs = JsonArray(blinds.map { (a, s, r) -> buildJsonObject { put("amount", JsonPrimitive(a)); put("id", JsonPrimitive(keyset)); put("B_", JsonPrimitive(Bdhke.blind(s, r))) } })
        val sigs = call(path, buildJsonObject { put(extra.first, extra.second); put("outputs", outs) }).getValue("signatures").jsonArray
        // Signatures are paired with outputs by position, so the mint must answer in output order.
        // Each signature is unblinded with the mint key for its amount, and getValue throws if
        // that amount has no key.
        return blinds.zip(sigs).map { (b, sig) -> Proof(b.first, keyset, b.second, Bdhke.unblind(sig.jsonObject.getValue("C_").jsonPrimitive.content, b.third, pubs.getValue(b.first))) }
    }

    suspend fun quote(amount: Long): MintQuote =
        call("mint/quote/bolt11", buildJsonObject { put("amount", JsonPrimitive(amount)); put("unit", JsonPrimitive("sat")) }).let {
            MintQuote(mint, it.getValue("quote").jsonPrimitive.content, amount, it.getValue("request").jsonPrimitive.content)
        }

    /**
     * Returns the state exactly as the mint reports it; callers compare it with PAID.
     */
    suspend fun quoteState(id: String): String = call("mint/quote/bolt11/$id").getValue("state").jsonPrimitive.content

    /**
     * Minting always uses random secrets.
     */
    suspend fun mint(q: MintQuote): List<Proof> = outputs("mint/bolt11", q.amount, ::randomHex, "quote" to JsonPrimitive(q.quote))

    /** Swaps [inputs] for new proofs; [secretFor] makes the new secrets (random by default). */
    suspend fun swap(inputs: List<Proof>, secretFor: () -> String = ::randomHex): List<Proof> =
        outputs("swap", inputs.sumOf { it.amount }, secretFor, "inputs" to Json.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(Proof.serializer()), inputs))

    /**
     * Both helpers are stateless, and unlock replaces any witness the proof already had.
     */
    companion object {
        /** A NUT-11 secret locking a proof to a Nostr key (NIP-61: `02` + the x-only key). */
        fun p2pkSecret(pubKey: String) = """["P2PK",{"nonce":"${Hex.encode(Secp256k1.newPrivateKey())}","data":"02$pubKey"}]"""

        /** [p] with the NUT-11 witness that unlocks it: a Schnorr signature over sha256(secret). */
        fun unlock(p: Proof, signer: NostrSignerInternal): Proof =
            p.copy(witness = """{"signatures":["${Hex.encode(Secp256k1.signSchnorr(Secp256k1.sha256(p.secret.encodeToByteArray()), signer.privKey))}"]}""")
    }
}
