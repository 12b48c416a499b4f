package com.bririria.quartz.utils

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/** Logs to stderr; messages below [minLevel] are dropped, lazy ones without being built. */
object Log {
    @Volatile
    var minLevel: LogLevel = LogLevel.WARN

    fun log(level: LogLevel, tag: String, message: () -> String) {
        // message() is called only after the level check, so dropped lambdas are never built.
        if (level >= minLevel) System.err.println("[$tag] ${message()}")
    }

    fun d(tag: String, message: () -> String) = log(LogLevel.DEBUG, tag, message)

    /**
     * The caller has already built this string, even when it is dropped.
     */
    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag) { message }

    fun w(tag: String, message: String) = log(LogLevel.WARN, tag) { message }

    fun e(tag: String, message: String) = log(LogLevel.ERROR, tag) { message }
}
