package com.bririria.amethyst.commons.fitness

/** One workout, from Health Connect or from a published record. */
data class DetectedWorkout(
    val id: String,
    val exercise: String,
    val title: String? = null,
    val startTimeEpochSeconds: Long,
    val durationSeconds: Long,
    val distanceMeters: Double? = null,
    val energyKilocalories: Double? = null,
    val avgHeartRateBpm: Long? = null,
    val maxHeartRateBpm: Long? = null,
    val stepCount: Long? = null,
    val elevationGainMeters: Double? = null,
    val source: String = "",
    val origin: WorkoutOrigin,
    val published: Boolean = false,
)
