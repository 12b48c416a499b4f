/*
 * Holds two command groups around ecash. The mint-recommendation commands read, publish and delete
 * this account's recommendation events. The receive commands all go through wallet. It loads
 * WalletState from the data dir and lets a block return an updated copy along with output fields.
 * It then saves that copy and appends the resulting balance. A block that fails therefore leaves
 * the saved state untouched.
 */
package com.bririria.amethyst.cli.commands.cashu

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.commands.cashu.WalletState.Companion.save
import com.bririria.amethyst.cli.commands.command
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.cashu.CashuToken
import com.bririria.quartz.cashu.Proof
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json
import java.io.IOException

/** `amy cashu mint-recommend …`: NIP-87 mint recommendations. */
object CashuMintRecCommands {
    /**
     * Only recommendation events tagged k with the cashu mint kind are fetched, and they are
     * sorted by the show comparator.
     */
    private suspend fun Context.recommendations(user: String) =
        fetch(Filter(kinds = listOf(MintRecommendationEvent.KIND), authors = listOf(user), tags = mapOf("k" to listOf(MintRecommendationEvent.CASHU_MINT_KIND))))
            .filterIsInstance<MintRecommendationEvent>().sortedWith(CashuMintRecCommandsShowComparator())

    /**
     * distinctBy keeps the first event per d tag in the comparator's order, so each mint appears
     * once.
     */
    suspend fun show(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            ctx.recommendations(pos.getOrNull(0)?.let { ctx.requireUserHex(it) } ?: ctx.signer.pubKey)
                .distinctBy { it.dTag() }.map { mapOf("mint" to it.mintUrl(), "comment" to it.comment(), "created_at" to it.createdAt, "id" to it.id) }
        }

    suspend fun add(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // --comment defaults to empty text.
        val comment = args.flag("--comment") ?: ""
        return command(dataDir, args) { ctx, pos -> ctx.signAndPublish(MintRecommendationEvent.build(pos.need(0, "mint-url"), comment)).let { mapOf("id" to it.id, "mint" to it.mintUrl()) } }
    }

    /** A NIP-09 deletion of this account's recommendation of the mint. */
    suspend fun remove(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val url = pos.need(0, "mint-url")
            // A recommendation matches only when its d tag equals the URL exactly; no match fails
            // before anything is published.
            val found = ctx.recommendations(ctx.signer.pubKey).filter { it.dTag() == url }.ifEmpty { fail("no recommendation of $url") }
            // The deletion names the recommendation both by its address (kind:pubkey:url) and by
            // the id of every matching event.
            val del = ctx.signAndPublish(eventTemplate<Event>(5, "", TimeUtils.now()) {
                add(arrayOf("a", "${MintRecommendationEvent.KIND}:${ctx.signer.pubKey}:$url"))
                found.forEach { add(arrayOf("e", it.id)) }
            })
            mapOf("deleted" to url, "id" to del.id)
        }
}

/** `amy cashu receive …`: ecash into this wallet. */
object CashuReceiveCommands {
    /**
     * This parser reads the proofs carried in nutzap tags and ignores extra fields in each proof
     * object.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The flags callback runs on Args before command is called, so values it captures are already
     * set when the block runs.
     */
    private suspend fun wallet(dataDir: DataDir, rest: Array<String>, flags: (Args) -> Unit = {}, block: suspend (Context, WalletState, List<String>) -> Pair<WalletState, Map<String, Any?>>): Int =
        command(dataDir, Args(rest).also(flags)) { ctx, pos ->
            val (state, out) = block(ctx, WalletState.load(dataDir), pos)
            state.save(dataDir)
            out + ("balance" to state.balance)
        }

    /**
     * Appends the new proofs, each tagged with the mint it came from, and keeps the existing ones
     * unchanged.
     */
    private fun WalletState.plus(mint: String, proofs: List<Proof>) = copy(proofs = this.proofs + proofs.map { HeldProof(mint, it) })

    suspend fun ln(dataDir: DataDir, rest: Array<String>): Int {
        var mint: String? = null
        return wallet(dataDir, rest, { mint = it.flag("--mint") }) { _, st, pos ->
            val amount = pos.need(0, "sats").toLongOrNull()?.takeIf { it > 0 } ?: usage("sats must be a positive number")
            // --mint overrides the saved default mint, and when neither exists the command is a
            // usage error.
            val url = mint ?: st.mint ?: usage("no --mint given and none saved")
            val q = CashuWallet(url).quote(amount)
            // The quote is kept along with its mint, and that mint becomes the default only when
            // none was saved before.
            st.copy(mint = st.mint ?: url, quotes = st.quotes + q) to mapOf("quote" to q.quote, "request" to q.request, "amount" to amount, "mint" to url)
        }
    }

    /** Mints every kept quote (or the one named) that its mint reports paid. */
    suspend fun complete(dataDir: DataDir, rest: Array<String>): Int =
        wallet(dataDir, rest) { _, st0, pos ->
            var st = st0
            val done = mutableListOf<String>()
            var received = 0L
            // With no positional every kept quote is tried, and having none is not an error. With
            // one positional only the quote with that id is tried, and no match fails.
            for (q in st0.quotes.filter { pos.isEmpty() || it.quote == pos[0] }.ifEmpty { if (pos.isEmpty()) emptyList() else fail("no kept quote ${pos[0]}") }) {
                val w = CashuWallet(q.mint)
                // Quotes that are not yet PAID stay kept for a later run.
                if (w.quoteState(q.quote) != "PAID") continue
                // Minted proofs are added and the quote removed in one step. Removal works on the
                // running st, so removals from earlier iterations hold.
                st = st.plus(q.mint, w.mint(q)).copy(quotes = st.quotes - q)
                done += q.quote
                received += q.amount
            }
            st to mapOf("received" to received, "quotes" to done)
        }

    /** Swaps a token's proofs at its mint for new ones kept here. */
    suspend fun token(dataDir: DataDir, rest: Array<String>): Int =
        wallet(dataDir, rest) { _, st, pos ->
            val (mint, proofs) = runCatching { CashuToken.decode(pos.need(0, "token")) }.getOrElse { usage("not a cashu token: ${it.message}") }
            // The token's proofs are swapped at their mint, and only the fresh proofs returned by
            // the swap are stored.
            val fresh = CashuWallet(mint).swap(proofs)
            st.plus(mint, fresh) to mapOf("received" to fresh.sumOf { it.amount }, "mint" to mint)
        }

    /** Redeems the P2PK-locked proofs of NIP-61 nutzaps (kind 9321) sent to this account. */
    suspend fun nutzapSweep(dataDir: DataDir, rest: Array<String>): Int =
        wallet(dataDir, rest) { ctx, st0, _ ->
            var st = st0
            var received = 0L
            // Nutzaps already listed in swept are skipped, so each one is redeemed at most once
            // across runs.
            val zaps = ctx.fetch(Filter(kinds = listOf(9321), tags = mapOf("p" to listOf(ctx.signer.pubKey)))).filter { it.id !in st0.swept }
            for (z in zaps) {
                // A nutzap without a u tag is skipped and is not marked as swept.
                val mint = z.tagValue("u") ?: continue
                // Proof tags that fail to parse are dropped silently, and the remaining proofs are
                // redeemed.
                val proofs = z.tagValues("proof").mapNotNull { runCatching { json.decodeFromString(Proof.serializer(), it) }.getOrNull() }
                val fresh =
                    try {
                        // Each proof gets this account's unlocking witness before the swap.
                        CashuWallet(mint).swap(proofs.map { CashuWallet.unlock(it, ctx.signer) })
                    } catch (e: IOException) {
                        // The mint could not be reached: the nutzap stays for the next sweep.
                        System.err.println("[cashu] nutzap ${z.id}: mint $mint unreachable (${e.message ?: e})")
                        continue
                    } catch (e: Exception) {
                        System.err.println("[cashu] nutzap ${z.id}: ${e.message}")
                        // Any other failure marks the nutzap as swept with nothing received, so it
                        // is not tried again.
                        null
                    }
                if (fresh != null) {
                    st = st.plus(mint, fresh)
                    received += fresh.sumOf { it.amount }
                }
                st = st.copy(swept = st.swept + z.id)
            }
            // swept counts the nutzaps newly marked in this run, including those whose redemption
            // failed.
            st to mapOf("swept" to st.swept.size - st0.swept.size, "received" to received)
        }
}
