package com.bririria.quartz.utils

/**
 * now() truncates, so calls within the same second return equal values.
 */
object TimeUtils {
    /** Seconds since the epoch, as events carry them. */
    fun now(): Long = System.currentTimeMillis() / 1000
}
