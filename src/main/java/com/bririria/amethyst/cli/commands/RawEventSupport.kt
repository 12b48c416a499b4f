/*
 * Turns repeated, comma-separated command-line flags into one NIP-01 Filter. Identifiers may be
 * given as hex or bech32. An naddr passed to --author or --id adds an author, a kind and a d tag
 * rather than an id. Every list is deduplicated and left null when empty, so an unused flag adds
 * no constraint.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.utils.Hex

/** Shared flag grammar of the commands that build NIP-01 filters. */
object RawEventSupport {
    /**
     * Each occurrence may hold several comma-separated values. Pieces are trimmed and empty ones
     * dropped, so `--kind 1,,7 --kind ' 30023'` gives 1, 7 and 30023.
     */
    private fun csv(args: Args, name: String) = args.flags(name).flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

    fun buildFilter(args: Args): Filter {
        val kinds = csv(args, "--kind").map { it.toIntOrNull() ?: usage("--kind must be a number: $it") }.toMutableList()
        val authors = mutableListOf<String>()
        val ids = mutableListOf<String>()
        val tags = LinkedHashMap<String, MutableList<String>>()
        csv(args, "--tag").forEach { kv ->
            val name = kv.substringBefore('=', "")
            if (name.isEmpty()) usage("--tag takes name=value: $kv")
            tags.getOrPut(name) { mutableListOf() }.add(kv.substringAfter('='))
        }
        // An naddr narrows the filter by author, kind and d tag together. Its kind is appended to
        // any --kind values already given.
        fun addr(a: Nip19.NAddr) {
            authors += a.author
            kinds += a.kind
            tags.getOrPut("d") { mutableListOf() }.add(a.dTag)
        }
        csv(args, "--author").forEach { text ->
            if (Hex.isHex64(text.lowercase())) {
                authors += text.lowercase()
            } else {
                when (val e = decode(text)) {
                    is Nip19.NPub -> authors += e.hex
                    is Nip19.NProfile -> authors += e.hex
                    is Nip19.NAddr -> addr(e)
                    else -> usage("--author takes npub, nprofile, naddr or hex: $text")
                }
            }
        }
        csv(args, "--id").forEach { text ->
            if (Hex.isHex64(text.lowercase())) {
                ids += text.lowercase()
            } else {
                when (val e = decode(text)) {
                    is Nip19.Note -> ids += e.hex
                    is Nip19.NEvent -> ids += e.hex
                    is Nip19.NAddr -> addr(e)
                    else -> usage("--id takes note, nevent, naddr or hex: $text")
                }
            }
        }
        return Filter(
            ids = ids.distinct().ifEmpty { null },
            authors = authors.distinct().ifEmpty { null },
            kinds = kinds.distinct().ifEmpty { null },
            tags = tags.mapValues { it.value.distinct() }.ifEmpty { null },
            since = args.long("--since"),
            until = args.long("--until"),
            limit = args.int("--limit"),
            search = args.flag("--search"),
        )
    }

    /**
     * Any decoding exception becomes a usage error quoting both the input and the exception
     * message.
     */
    fun decode(text: String): Nip19.Entity = runCatching { Nip19.decode(text) }.getOrElse { usage("cannot decode '$text': ${it.message}") }
}
