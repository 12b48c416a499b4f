package com.bririria.amethyst.commons.onchain

/**
 * Where in the pipeline a [OnchainZapSendResult.Failure] was raised.
 * Separate from [OnchainZapSendError] so UIs can pick a phase-specific
 * message without parsing message strings.
 */
enum class OnchainZapSendStage {
    LOADING_UTXOS,
    BUILDING,
    SIGNING,
    BROADCASTING,
    /**
     * Failures here come after a successful broadcast; see Failure.broadcastTxid for the txid.
     */
    PUBLISHING,
}
