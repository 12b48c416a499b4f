package com.bririria.amethyst.commons.onchain

/**
 * Raised when one or more shares are below the dust threshold. Carries
 * the offending shares and the threshold so callers can render a specific
 * user-facing message.
 */
class DustRecipientException(
    val belowDust: List<OnchainZapShare>,
    val dustThresholdSats: Long,
) : RuntimeException(
        "Recipients below dust threshold ($dustThresholdSats sats): " +
            belowDust.joinToString { "${it.recipientPubKey.take(8)}…=${it.sats}" },
    )
