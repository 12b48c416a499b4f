/*
 * Decodes, verifies and builds BOLT 12 strings. parse decodes a string and checks its prefix
 * against the allowed ones, turning both failures into usage errors. Offers are read from, and
 * written to, the lno field of an account's newest kind-0 profile. intent builds a signed invoice
 * request from an offer's records plus payer records. zap has a debit service pay that request and
 * checks the signature on the invoice it returns.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.bolt12.Bolt12
import com.bririria.quartz.bolt12.Bolt12Message
import com.bririria.quartz.bolt12.Tlv
import com.bririria.quartz.experimental.clink.ClinkPointer
import com.bririria.quartz.experimental.clink.client.DebitClient
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Example: `bolt12 verify lno1…` decodes but fails with "expected lnr or lni, got lno".
 */
private fun parse(text: String, vararg hrps: String): Bolt12Message =
    runCatching { Bolt12.decode(text) }.getOrElse { usage("malformed BOLT 12 string: ${it.message}") }.also { if (it.hrp !in hrps) usage("expected ${hrps.joinToString(" or ")}, got ${it.hrp}") }

/**
 * getValue would throw for any other prefix. It is only called after parse has limited the prefix
 * to these three.
 */
private fun kindOf(m: Bolt12Message) = mapOf("lno" to "offer", "lnr" to "invoice_request", "lni" to "invoice").getValue(m.hrp)

/** The offer a user publishes in the `lno` field of their kind-0 profile. */
private suspend fun Context.offerOf(user: String): String? =
    fetch(Filter(kinds = listOf(0), authors = listOf(user))).maxByOrNull { it.createdAt }?.let { runCatching { Output.mapper.readTree(it.content)["lno"]?.asText() }.getOrNull() }

/** `amy bolt12 decode|verify|offer`. */
object Bolt12Commands {
    /**
     * Accepts no flags: a --token is left unread, and rejectUnknown fails on it. Only the first
     * positional is used, and any extra ones are consumed and ignored.
     */
    private fun local(rest: Array<String>): String {
        val args = Args(rest)
        val pos = args.positionals()
        args.rejectUnknown()
        return pos.need(0, "string")
    }

    suspend fun decode(rest: Array<String>): Int {
        val m = parse(local(rest), "lno", "lnr", "lni")
        Output.emit(mapOf("type" to kindOf(m), "fields" to Bolt12.describe(m)))
        return 0
    }

    /** Checks the signature against the payer id (request) or node id (invoice); exit 1 when it does not hold. */
    suspend fun verify(dataDir: DataDir, rest: Array<String>): Int {
        val m = parse(local(rest), "lnr", "lni")
        // The result is printed either way; the exit code alone reports an invalid signature.
        val valid = m.verify()
        Output.emit(mapOf("type" to kindOf(m), "valid" to valid, "signer" to m.signerKey()?.let { Hex.encode(it) }))
        return if (valid) 0 else 1
    }

    /**
     * A first token of "set" or "get" is dropped and picks that handler. Anything else, including
     * nothing or a user, goes to get with all tokens. For example, `bolt12 offer npub1…` reads
     * that user's offer.
     */
    suspend fun offerDispatch(dataDir: DataDir, rest: Array<String>): Int =
        when (rest.firstOrNull()) {
            "set" -> dispatchOfferSet(dataDir, rest.drop(1).toTypedArray())
            "get" -> dispatchOfferGet(dataDir, rest.drop(1).toTypedArray())
            else -> dispatchOfferGet(dataDir, rest)
        }

    suspend fun offerGet(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val user = pos.getOrNull(0)?.let { ctx.requireUserHex(it) } ?: ctx.signer.pubKey
            // Exits 1 when there is no profile, its content is not JSON, or it has no lno field.
            val lno = ctx.offerOf(user) ?: fail("$user publishes no BOLT 12 offer")
            mapOf("pubkey" to user, "offer" to lno, "fields" to Bolt12.describe(parse(lno, "lno")))
        }

    /** Publishes this account's offer in its profile, keeping the profile's other fields. */
    suspend fun offerSet(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val lno = pos.need(0, "lno")
            // Parsed before any network work, so a malformed or non-offer string is rejected
            // without fetching.
            val fields = Bolt12.describe(parse(lno, "lno"))
            val old = ctx.fetch(Filter(kinds = listOf(0), authors = listOf(ctx.signer.pubKey))).maxByOrNull { it.createdAt }
            // Keeps the newest profile's JSON object and overwrites only lno. Content that is not
            // a JSON object fails the cast inside runCatching, so a fresh object holding just lno
            // is used instead.
            val profile = (old?.let { runCatching { Output.mapper.readTree(it.content) as ObjectNode }.getOrNull() } ?: Output.mapper.createObjectNode()).put("lno", lno)
            // Fails with exit 1 when no relay accepts the new profile.
            ctx.signAndPublish(eventTemplate<Event>(0, profile.toString(), TimeUtils.now()))
            mapOf("offer" to lno, "fields" to fields)
        }
}

/** `amy bolt12 intent|zap`: invoice requests for offers. */
object Bolt12SendCommands {
    /** A signed invoice request for [offer], paid by this account's key (payer id 02‖x). */
    private fun intent(ctx: Context, offer: Bolt12Message, amountMsat: Long?, note: String?): Bolt12Message {
        // The amount must come either from the offer (record 8) or from --amount.
        if (offer[8] == null && amountMsat == null) usage("the offer names no amount: give --amount")
        // Record 0 is a freshly generated random key. Offer records of types 1–79 and
        // 1,000,000,000–1,999,999,999 are copied. Records 82 (the amount, when given), 88 (the
        // payer key) and 89 (the note, when given) are appended.
        val records =
            listOf(Tlv(0, Secp256k1.newPrivateKey())) + offer.records.filter { it.type in 1L..79L || it.type in 1_000_000_000L..1_999_999_999L } +
                listOfNotNull(amountMsat?.let { Tlv(82, Bolt12.tu64(it)) }, Tlv(88, byteArrayOf(2) + Hex.decode(ctx.signer.pubKey)), note?.let { Tlv(89, it.encodeToByteArray()) })
        // Records are sorted by ascending type before signing, whatever order the list was built
        // in.
        return Bolt12Message("lnr", records.sortedBy { it.type }).signed(ctx.signer.privKey)
    }

    /**
     * A target starting with "lno" in any case is taken as the offer itself; anything else is a
     * user whose profile offer is fetched.
     */
    private suspend fun offerFor(ctx: Context, target: String): Bolt12Message =
        parse(if (target.startsWith("lno", ignoreCase = true)) target else ctx.offerOf(ctx.requireUserHex(target)) ?: fail("$target publishes no BOLT 12 offer"), "lno")

    suspend fun intent(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // --amount goes straight through as millisatoshis.
        val amount = args.long("--amount")
        val note = args.flag("--note")
        // Only prints the encoded request; nothing is published or paid.
        return command(dataDir, args) { ctx, pos -> mapOf("invoice_request" to intent(ctx, offerFor(ctx, pos.need(0, "lno|user")), amount, note).encode()) }
    }

    /** Builds the intent for the user's offer and has the debit service pay it; prints the invoice and preimage. */
    suspend fun zap(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val note = args.flag("--note")
        val ndebit = args.flag("--ndebit") ?: usage("--ndebit is required")
        // --timeout is given in seconds and converted to milliseconds, defaulting to 10 seconds
        // (10000).
        val timeout = (args.long("--timeout") ?: 10) * 1000
        return command(dataDir, args) { ctx, pos ->
            val sats = pos.need(1, "sats").toLongOrNull() ?: usage("sats must be a number")
            val lnr = intent(ctx, offerFor(ctx, pos.need(0, "user")), sats * 1000, note).encode()
            val pointer = runCatching { ClinkPointer.decode(ndebit, ClinkPointer.NDEBIT) }.getOrElse { usage(it.message ?: "bad ndebit") }
            val answer = DebitClient(ctx.signer, pointer, timeout).payBolt12(lnr)
            // Three cases exit 1: the service refused, it sent no invoice, or the invoice's
            // signature does not verify. The preimage is printed as whatever the service returned,
            // possibly null.
            if (!answer.ok) fail("zap refused: ${answer.field("error")}")
            val invoice = answer.field("invoice") ?: fail("the service sent no invoice")
            if (!parse(invoice, "lni").verify()) fail("the invoice's signature does not hold")
            mapOf("invoice_request" to lnr, "invoice" to invoice, "preimage" to answer.field("preimage"))
        }
    }
}
