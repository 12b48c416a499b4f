/*
 * Holds a transaction's id, outputs and confirmation count; block hash and height default to null
 * when a caller leaves them out.
 */
package com.bririria.quartz.nipBCOnchainZaps.chain

import androidx.compose.runtime.Immutable

@Immutable
data class BitcoinTx(
    val txid: String,
    val outputs: List<BitcoinTxOutput>,
    val confirmations: Int,
    val blockHashHex: String? = null,
    val blockHeight: Long? = null,
)
