package com.bririria.amethyst.cli

/**
 * Result of consuming a flag: its [value], if it had one, and how many tokens it used.
 */
internal data class ConsumedFlag(
    val value: String?,
    val tokensConsumed: Int,
)
