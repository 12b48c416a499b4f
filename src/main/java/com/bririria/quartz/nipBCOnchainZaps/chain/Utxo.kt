package com.bririria.quartz.nipBCOnchainZaps.chain

/** An unspent output and its value in satoshis. */
data class Utxo(
    val valueSats: Long,
)
