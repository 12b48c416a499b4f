/*
 * Orders UTXOs from highest to lowest valueSats by comparing b's value against a's, so equal
 * values compare as 0.
 */
package com.bririria.quartz.nipBCOnchainZaps.builder

import com.bririria.quartz.nipBCOnchainZaps.chain.Utxo

class MaxSpendableSatsComparator : Comparator<Utxo> {
    override fun compare(
        a: Utxo,
        b: Utxo,
    ): Int = compareValues(b.valueSats, a.valueSats)
}
