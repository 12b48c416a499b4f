/*
 * Describes one transaction output: its position index, value in satoshis and scriptPubKey as a
 * hex string.
 */
package com.bririria.quartz.nipBCOnchainZaps.chain

import androidx.compose.runtime.Immutable

@Immutable
data class BitcoinTxOutput(
    val index: Int,
    val valueSats: Long,
    val scriptPubKeyHex: String,
)
