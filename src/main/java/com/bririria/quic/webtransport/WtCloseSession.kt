package com.bririria.quic.webtransport

/**
 * Decoded `WT_CLOSE_SESSION` capsule body. Carries the
 * application error code and reason string.
 *
 * Application error codes are 32-bit unsigned;
 * Kotlin's signed [Int] cannot represent the top half of that
 * range, so the value is kept as its raw bit pattern.
 */
data class WtCloseSession(
    /** Application error code, interpreted as unsigned 32-bit. */
    val errorCode: Int,
    /** UTF-8 reason string. May be empty. */
    val reason: String,
)
