package com.bririria.quartz.nipBCOnchainZaps.chain

import androidx.compose.runtime.Immutable

/**
 * A single transaction in which a bitcoin address appears on-chain.
 */
@Immutable
data class BitcoinAddressTx(
    val txid: String,
    val netValueSats: Long,
    val confirmations: Int,
    val blockHeight: Long? = null,
    val blockTime: Long? = null,
    val counterpartyAddresses: List<String> = emptyList(),
)
