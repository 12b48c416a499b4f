package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Output

/**
 * `amy filter — assemble + print a NIP-01 filter JSON (local, no query sent)`. Accepts the
 * same flag grammar as `fetch`/`subscribe`, then prints the resulting filter rather than
 * running it.
 */
object FilterCommand {
    val USAGE =
        """
        amy filter — assemble + print a NIP-01 filter JSON (local, no query sent)

          filter [--kind K[,K]] [--author U[,U]]      same flag grammar as fetch/subscribe;
                 [--id ID[,ID]] [--tag e=ID,p=PK,…]    --author/--id accept npub/nevent/note/
                 [--since TS] [--until TS]             naddr or hex (local decode only).
                 [--limit N] [--search TEXT]
        """.trimIndent()

    fun run(rest: Array<String>): Int {
        // Help is checked only as the first argument, so a later --help falls through to normal
        // parsing.
        if (rest.firstOrNull() == "--help" || rest.firstOrNull() == "-h") {
            System.err.println(USAGE)
            return 0
        }
        val args = Args(rest)
        // The filter is built before rejectUnknown so every flag it reads is consumed first;
        // reversing the order would reject valid flags as unknown.
        val filter = RawEventSupport.buildFilter(args)
        args.rejectUnknown()
        // The filter JSON is re-parsed into a tree so Output.emit formats it like other command
        // output.
        Output.emit(Output.mapper.readTree(filter.toJson()))
        return 0
    }
}
