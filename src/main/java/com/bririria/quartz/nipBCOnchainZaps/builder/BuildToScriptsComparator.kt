/*
 * Sorts UTXOs by descending valueSats: passing b before a to compareValues reverses ascending
 * order, so 500 sats sorts before 200.
 */
package com.bririria.quartz.nipBCOnchainZaps.builder

import com.bririria.quartz.nipBCOnchainZaps.chain.Utxo

class BuildToScriptsComparator : Comparator<Utxo> {
    override fun compare(
        a: Utxo,
        b: Utxo,
    ): Int = compareValues(b.valueSats, a.valueSats)
}
