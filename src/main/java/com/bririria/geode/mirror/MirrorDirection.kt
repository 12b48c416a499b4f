package com.bririria.geode.mirror

/**
 * Which way events flow over one mirror connection: `down` = pull from the
 * upstream relay, `up` = push local events to it, `both` = either direction.
 */
enum class MirrorDirection {
    DOWN,
    UP,
    BOTH,

    /**
     * The semicolon closes the constant list; Kotlin needs it before the companion object.
     */
    ;

    companion object {
        /**
         * Matching ignores case, so "Down" and "BOTH" are accepted. Any other text yields null
         * rather than a default direction.
         */
        fun parse(value: String): MirrorDirection? =
            when (value.lowercase()) {
                "down" -> DOWN
                "up" -> UP
                "both" -> BOTH
                else -> null
            }
    }
}
