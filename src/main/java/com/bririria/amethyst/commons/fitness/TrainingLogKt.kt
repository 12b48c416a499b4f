@file:JvmName("TrainingLogKt")

package com.bririria.amethyst.commons.fitness

import com.bririria.quartz.experimental.fitness.workout.WorkoutRecordEvent

/**
 * Maps a parsed workout record to a [DetectedWorkout] so it can be merged into the
 * workout list alongside Health Connect rows.
 *
 * A malformed record (no activity type, or no positive duration) yields `null`.
 * `workoutStartTime()` is preferred over `workoutStart()`; the event's `created_at` is the
 * last-resort start time.
 */
fun WorkoutRecordEvent.toDetectedWorkout(): DetectedWorkout? {
    // A record with no activity type cannot be matched against Health Connect rows, so it is
    // skipped entirely.
    val exercise = activityType() ?: return null
    // A zero or negative duration counts as malformed and yields null, not a zero-length workout.
    val duration = effectiveDurationSeconds()?.takeIf { it > 0 } ?: return null
    // Optional metrics that are zero or negative become null, so they read as not recorded. A
    // missing source becomes an empty string, never null.
    return DetectedWorkout(
        id = this.id,
        exercise = exercise,
        title = title()?.takeIf { it.isNotBlank() },
        startTimeEpochSeconds = workoutStartTime() ?: workoutStart() ?: this.createdAt,
        durationSeconds = duration,
        distanceMeters = distance()?.toMeters()?.takeIf { it > 0.0 },
        energyKilocalories = calories()?.takeIf { it > 0 },
        avgHeartRateBpm = avgHeartRate()?.takeIf { it > 0 },
        maxHeartRateBpm = maxHeartRate()?.takeIf { it > 0 },
        stepCount = steps()?.takeIf { it > 0 },
        elevationGainMeters = elevationGain()?.toMeters()?.takeIf { it > 0.0 },
        source = workoutSource() ?: "",
        origin = WorkoutOrigin.PUBLISHED,
        published = true,
    )
}
