/*
 * Pairs a root with its epoch and control values; every field defaults to empty or zero.
 */
package com.bririria.amethyst.cli.stores

data class StoredHeldRoot(
    val epoch: Long = 0,
    val root: String = "",
    val controlPk: String = "",
    val controlRoot: String = "",
)
