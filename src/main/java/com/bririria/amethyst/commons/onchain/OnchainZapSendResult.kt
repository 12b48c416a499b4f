package com.bririria.amethyst.commons.onchain

/**
 * Outcome of an on-chain zap send.
 */
sealed interface OnchainZapSendResult {
    /**
     * The on-chain payment was sent and its receipts were published.
     */
    data class Success(
        val txid: String,
        /** The headline receipt's published event id, or `null` when absent. */
        val receiptEventId: String?,
        val feeSats: Long,
        val changeSats: Long,
        /** Event ids of any additional receipts published alongside the headline. */
        val extraReceiptEventIds: List<String> = emptyList(),
    ) : OnchainZapSendResult

    /**
     * Failure at some pipeline stage. When [stage] is
     * [OnchainZapSendStage.PUBLISHING], the broadcast succeeded — see
     * [broadcastTxid] and [publishedReceiptEventIds] for the partial
     * state.
     */
    data class Failure(
        val stage: OnchainZapSendStage,
        val error: OnchainZapSendError,
        val message: String,
        val cause: Throwable? = null,
        /** Set when the broadcast succeeded. */
        val broadcastTxid: String? = null,
        /** Receipt event ids that did publish before the failure. */
        val publishedReceiptEventIds: List<String> = emptyList(),
        /** Total receipts the send called for. */
        val totalReceipts: Int? = null,
    ) : OnchainZapSendResult
}
