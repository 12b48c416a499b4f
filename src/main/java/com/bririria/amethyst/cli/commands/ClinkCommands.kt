/*
 * Exposes CLINK debits and offers as commands. `pointer` decodes ndebit and noffer strings,
 * turning a decode failure into a usage error. `clink` wraps `command` with a timeout and a
 * flag-reading callback. Debit answers go through `DebitEvent.view`, which stops with an error
 * when the service refuses. `offer pay` chains both services: it fetches an invoice from the
 * offer, then pays it through a debit pointer.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.experimental.clink.ClinkPointer
import com.bririria.quartz.experimental.clink.client.DebitClient
import com.bririria.quartz.experimental.clink.client.OfferClient
import com.bririria.quartz.experimental.clink.debits.DebitEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * A decode failure becomes a usage error with the decoder's message, or "bad <prefix>" when there
 * is none.
 */
private fun pointer(text: String, prefix: String) = runCatching { ClinkPointer.decode(text, prefix) }.getOrElse { usage(it.message ?: "bad $prefix") }

private fun ClinkPointer.view() = mapOf("pubkey" to pubkey, "relay" to relay, "id" to id)

/**
 * When ok, each answer value is turned into a string with surrounding quotes trimmed, so a JSON
 * string "abc" prints as abc; otherwise it fails with the answer's error and code fields.
 */
private fun DebitEvent.view(): Map<String, Any?> = if (ok) answer.mapValues { (_, v) -> v.toString().trim('"') } else fail("debit refused: ${field("error")} (code ${field("code")})")

/** Runs a CLINK command: reads `--timeout` (seconds) and the flags, then the positionals, and prints [block]'s result. */
private suspend fun clink(dataDir: DataDir, rest: Array<String>, flags: (Args) -> Unit = {}, block: suspend (Context, List<String>, Long) -> Any?): Int {
    val args = Args(rest)
    // Seconds are converted to milliseconds: the default 10 gives 10000, and `--timeout 30` gives
    // 30000.
    val timeout = (args.long("--timeout") ?: 10) * 1000
    // The callback stores its values in variables captured by `block`; it runs before `command`,
    // so they are set by the time `block` runs.
    flags(args)
    return command(dataDir, args) { ctx, pos -> block(ctx, pos, timeout) }
}

/** `amy debit info|budget|pay`: CLINK debits from a wallet service. */
object DebitCommands {
    /**
     * `value` is the exact text `--frequency` accepts.
     */
    enum class Frequency(val value: String) { DAY("day"), WEEK("week"), MONTH("month") }

    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int {
        val args = rest.drop(1).toTypedArray()
        return when (rest.firstOrNull()) {
            "info" -> DebitInfoDispatch()(args)
            "budget" -> DebitBudgetDispatch(dataDir)(args)
            "pay" -> DebitPayDispatch(dataDir)(args)
            else -> usage("debit needs one of: info|budget|pay")
        }
    }

    /**
     * The pointer is only decoded and printed, with no data directory or network use.
     */
    suspend fun info(rest: Array<String>): Int {
        val args = Args(rest)
        val pos = args.positionals()
        args.rejectUnknown()
        Output.emit(pointer(pos.need(0, "ndebit"), ClinkPointer.NDEBIT).view())
        return 0
    }

    suspend fun budget(dataDir: DataDir, rest: Array<String>): Int {
        var frequency = Frequency.DAY
        // The frequency defaults to DAY, and any text other than the three values is a usage
        // error.
        return clink(dataDir, rest, { a -> a.flag("--frequency")?.let { f -> frequency = Frequency.entries.firstOrNull { it.value == f } ?: usage("--frequency is day, week or month") } }) { ctx, pos, timeout ->
            val amount = pos.need(1, "sats").toLongOrNull() ?: usage("sats must be a number")
            DebitBudgetRequest(amount, frequency)(DebitClient(ctx.signer, pointer(pos.need(0, "ndebit"), ClinkPointer.NDEBIT), timeout)).view()
        }
    }

    suspend fun pay(dataDir: DataDir, rest: Array<String>): Int {
        var amount: Long? = null
        // `--amount` is optional and stays null when absent.
        return clink(dataDir, rest, { amount = it.long("--amount") }) { ctx, pos, timeout ->
            DebitPayRequest(pos.need(1, "bolt11"), amount)(DebitClient(ctx.signer, pointer(pos.need(0, "ndebit"), ClinkPointer.NDEBIT), timeout)).view()
        }
    }
}

/** `amy offer info|discover|request|pay`: CLINK offers. */
object OfferCommands {
    suspend fun info(rest: Array<String>): Int {
        val args = Args(rest)
        val pos = args.positionals()
        args.rejectUnknown()
        Output.emit(pointer(pos.need(0, "noffer"), ClinkPointer.NOFFER).view())
        return 0
    }

    /** The noffer a user publishes in the `noffer` field of their kind-0 profile. */
    suspend fun discover(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val user = ctx.requireUserHex(pos.need(0, "user"))
            // The newest fetched profile by `createdAt` is used.
            val profile = ctx.fetch(Filter(kinds = listOf(0), authors = listOf(user))).maxByOrNull { it.createdAt } ?: fail("no profile for $user")
            // Content that is not JSON, or that has no `noffer` field, ends in the same failure.
            val noffer = runCatching { Output.mapper.readTree(profile.content)["noffer"]?.asText() }.getOrNull() ?: fail("$user publishes no noffer")
            mapOf("pubkey" to user, "noffer" to noffer, "offer" to pointer(noffer, ClinkPointer.NOFFER).view())
        }

    private suspend fun invoice(ctx: Context, noffer: String, amount: Long?, timeout: Long): String {
        val answer = OfferClient(ctx.signer, pointer(noffer, ClinkPointer.NOFFER), timeout).requestInvoice(amount)
        // Fails unless the answer is ok and also carries a `bolt11` field.
        return DebitEvent(answer).takeIf { it.ok }?.field("bolt11") ?: fail("offer refused: ${DebitEvent(answer).field("error")}")
    }

    suspend fun request(dataDir: DataDir, rest: Array<String>): Int {
        var amount: Long? = null
        return clink(dataDir, rest, { amount = it.long("--amount") }) { ctx, pos, timeout -> mapOf("bolt11" to invoice(ctx, pos.need(0, "noffer"), amount, timeout)) }
    }

    suspend fun pay(dataDir: DataDir, rest: Array<String>): Int {
        var amount: Long? = null
        var ndebit: String? = null
        // `--ndebit` is read as a flag, but its absence is reported only inside the block, after
        // the invoice has been requested.
        return clink(dataDir, rest, { amount = it.long("--amount"); ndebit = it.flag("--ndebit") }) { ctx, pos, timeout ->
            val bolt11 = invoice(ctx, pos.need(0, "noffer"), amount, timeout)
            val debit = DebitClient(ctx.signer, pointer(ndebit ?: usage("--ndebit is required"), ClinkPointer.NDEBIT), timeout)
            // Keys from the debit result are added after `bolt11`, so a key of the same name would
            // replace it.
            mapOf("bolt11" to bolt11) + OfferCommandsPayOutcome(bolt11, amount)(debit).view()
        }
    }
}
