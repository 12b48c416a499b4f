/*
 * Sends CLINK requests as signed, NIP-44-encrypted events to the pubkey and relay that a
 * ClinkPointer names, and waits on that single relay for the service's reply. ClinkClient.request
 * builds the JSON body and signs the request. It then subscribes for a reply from the service's
 * pubkey that tags the request's id, and only after that publishes the request. DebitClient and
 * OfferClient fix the kind and add the pointer's id, under "pointer" or "offer". Both turn a
 * missing answer into an IllegalStateException; DebitClient also wraps the JSON in a DebitEvent.
 */
package com.bririria.quartz.experimental.clink.client

import com.bririria.quartz.experimental.clink.ClinkPointer
import com.bririria.quartz.experimental.clink.debits.DebitEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/** A CLINK request to the service a pointer names: NIP-44-encrypted JSON there, and the answer back. */
open class ClinkClient(
    private val signer: NostrSignerInternal,
    val pointer: ClinkPointer,
    private val kind: Int,
    private val timeoutMs: Long,
) {
    /** The decrypted answer, or null when none came within the timeout. */
    suspend fun request(fields: Map<String, Any?>): JsonObject? {
        // Only this one relay from the pointer is used, both for publishing and for listening.
        val relay = NormalizedRelayUrl.normalize(pointer.relay)
        // Null values are dropped instead of being sent as JSON null, so an optional field such as
        // amount_sats just disappears. Numbers stay JSON numbers, and anything else goes in as its
        // toString() string.
        val body = buildJsonObject { fields.forEach { (k, v) -> if (v != null) put(k, if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())) } }
        // The content is encrypted to the service's pubkey and the p tag addresses it there; the
        // signed id is what the reply filter below matches on.
        val req = signer.sign(eventTemplate<Event>(kind, signer.nip44Encrypt(body.toString(), pointer.pubkey), TimeUtils.now()) { add(arrayOf("p", pointer.pubkey)) })
        // use closes the client on every exit, including a timeout or an exception.
        return NostrClient(listOf(relay)).use { client ->
            withTimeoutOrNull(timeoutMs) {
                coroutineScope {
                    val opened = CompletableDeferred<Unit>()
                    // opened completes once the relay takes the subscription; firstOrNull yields
                    // the first matching reply, or null if the flow ends without one.
                    val answer = async { client.subscribe(listOf(Filter(kinds = listOf(kind), authors = listOf(pointer.pubkey), tags = mapOf("e" to listOf(req.id)))), opened = opened).firstOrNull() }
                    // An unreachable relay ends the subscription before it opens.
                    select { opened.onAwait {}; answer.onAwait {} }
                    // Publishing only after the subscription is open means a fast reply cannot be
                    // missed; if the subscription ended first, the request is never sent.
                    if (opened.isCompleted) client.publish(req)
                    // A reply that fails to decrypt or is not a JSON object throws out of request
                    // instead of returning null.
                    answer.await()?.let { Json.parseToJsonElement(signer.nip44Decrypt(it.content, pointer.pubkey)).jsonObject }
                }
            }
        }
    }

    /**
     * The reply filter asks for the same kind as the request, so each client listens on its own
     * kind.
     */
    companion object {
        const val OFFER_KIND = 21001
        const val DEBIT_KIND = 21002
    }
}

class DebitClient(
    signer: NostrSignerInternal,
    pointer: ClinkPointer,
    timeoutMs: Long,
) : ClinkClient(signer, pointer, DEBIT_KIND, timeoutMs) {
    /**
     * The caller's fields come after pointer in the map, so they win on a repeated key; a null
     * answer from request throws.
     */
    private suspend fun debit(fields: Map<String, Any?>) = DebitEvent(request(mapOf("pointer" to pointer.id) + fields) ?: throw IllegalStateException("no answer from the debit service within the timeout"))

    suspend fun requestBudget(amount: Long, frequency: String): DebitEvent = debit(mapOf("budget_sats" to amount, "frequency" to frequency))

    /**
     * With amount null, amount_sats is left out of the request body altogether.
     */
    suspend fun payInvoice(bolt11: String, amount: Long?): DebitEvent = debit(mapOf("bolt11" to bolt11, "amount_sats" to amount))

    /** Pays a BOLT 12 invoice request; the answer carries the invoice and the preimage. */
    suspend fun payBolt12(invoiceRequest: String): DebitEvent = debit(mapOf("bolt12" to invoiceRequest))
}

/**
 * Unlike DebitClient, it returns the raw JSON answer without wrapping it.
 */
class OfferClient(
    signer: NostrSignerInternal,
    pointer: ClinkPointer,
    timeoutMs: Long,
) : ClinkClient(signer, pointer, OFFER_KIND, timeoutMs) {
    /** The invoice the service issues for its offer, or the error it gives. */
    suspend fun requestInvoice(amount: Long?): JsonObject = request(mapOf("offer" to pointer.id, "amount_sats" to amount)) ?: throw IllegalStateException("no answer from the offer service within the timeout")
}
