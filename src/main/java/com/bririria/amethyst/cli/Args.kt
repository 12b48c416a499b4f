package com.bririria.amethyst.cli

/**
 * Command-line arguments, consumed as they are read: flags (`--f v`, `--f=v`, repeatable) first,
 * then positionals. [rejectUnknown] fails on anything left unread.
 */
class Args(
    private val tokens: Array<String>,
) {
    /**
     * Marks tokens already read, so later lookups and [rejectUnknown] skip them.
     */
    private val used = BooleanArray(tokens.size)

    /**
     * A match of [name] at [i]: its value and the tokens it spans (2 for `--f v`, 1 for `--f=v` or
     * a bare flag). Null when [i] is already used or holds something else.
     */
    private fun consume(i: Int, name: String, takesValue: Boolean): ConsumedFlag? {
        val t = tokens[i]
        if (used[i]) return null
        if (t == name) {
            if (!takesValue) return ConsumedFlag(null, 1)
            // `--f` as the last token, or before a token already consumed, has no value.
            if (i + 1 >= tokens.size || used[i + 1]) usage("$name needs a value")
            return ConsumedFlag(tokens[i + 1], 2)
        }
        // Splits at the first '=', so `--f=a=b` gives `a=b`.
        if (takesValue && t.startsWith("$name=")) return ConsumedFlag(t.substringAfter('='), 1)
        return null
    }

    /** Every value given for [name], in order. */
    fun flags(name: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            val c = consume(i, name, true)
            if (c == null) {
                i++
                continue
            }
            for (k in 0 until c.tokensConsumed) used[i + k] = true
            out.add(c.value!!)
            i += c.tokensConsumed
        }
        return out
    }

    /**
     * The last occurrence wins, but every occurrence is consumed.
     */
    fun flag(name: String): String? = flags(name).lastOrNull()

    fun long(name: String): Long? = flag(name)?.let { it.toLongOrNull() ?: usage("$name must be a number: $it") }

    fun int(name: String): Int? = long(name)?.toInt()

    /** A flag without a value. */
    fun bool(name: String): Boolean {
        var seen = false
        // Matches only a bare `--f`; `--f=v` is left for [rejectUnknown].
        tokens.indices.forEach { i -> if (consume(i, name, false) != null) used[i] = true.also { seen = true } }
        return seen
    }

    /** The unread arguments that are not flags, consumed. */
    fun positionals(): List<String> =
        tokens.indices.filter { !used[it] && !tokens[it].startsWith("--") }.map { used[it] = true; tokens[it] }

    /**
     * Call after all flag and positional lookups, since only what they consumed counts as read.
     */
    fun rejectUnknown() {
        tokens.indices.firstOrNull { !used[it] }?.let { usage("unknown argument: ${tokens[it]}") }
    }
}

/** The positional at [i], or a usage error naming [what]. */
fun List<String>.need(i: Int, what: String): String = getOrNull(i) ?: usage("missing <$what>")
