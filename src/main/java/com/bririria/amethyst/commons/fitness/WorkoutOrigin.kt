package com.bririria.amethyst.commons.fitness

/**
 * Where a workout came from.
 */
enum class WorkoutOrigin {
    /** A workout read from Health Connect. */
    HEALTH_CONNECT,

    /** A workout published as a `WorkoutRecordEvent`. */
    PUBLISHED,
}
