package com.bririria.amethyst.commons.onchain

/**
 * Categorical failure code; the message string is the user-facing
 * explanation. Separate so screen code can branch on category without
 * parsing strings.
 *
 * [causeIsUserFacing] says whether [OnchainZapSendResult.Failure.cause]
 * can be rendered to the user.
 */
enum class OnchainZapSendError(
    val causeIsUserFacing: Boolean,
) {
    /** No backend configured. */
    BACKEND_NOT_CONFIGURED(causeIsUserFacing = false),

    /** UTXO lookup failed. */
    LOAD_UTXOS_FAILED(causeIsUserFacing = false),

    /** Building the unsigned transaction failed. Cause carries the reason. */
    BUILD_FAILED(causeIsUserFacing = true),

    /** One or more per-recipient outputs would land below the dust threshold. */
    RECIPIENT_BELOW_DUST(causeIsUserFacing = true),

    /** Signing the transaction failed. Cause carries the signer exception. */
    SIGN_FAILED(causeIsUserFacing = true),

    /** Broadcast failed. */
    BROADCAST_FAILED(causeIsUserFacing = false),

    /**
     * Broadcast succeeded; publishing at least one receipt failed.
     * [OnchainZapSendResult.Failure.broadcastTxid] and
     * [OnchainZapSendResult.Failure.publishedReceiptEventIds] tell
     * the caller where things stand.
     */
    RECEIPT_PUBLISH_FAILED(causeIsUserFacing = false),
}
