package com.bririria.amethyst.commons.onchain

/**
 * One recipient's share of an on-chain zap: the recipient, the amount
 * in sats and the recipient's weight.
 */
data class OnchainZapShare(
    val recipientPubKey: String,
    val sats: Long,
    val weight: Double,
)
