package com.bririria.amethyst.commons.fitness

import kotlin.math.abs

/**
 * Combines workouts recorded in Health Connect with published workouts, flags Health Connect
 * workouts that were also published, drops published workouts that duplicate a Health Connect
 * workout, and returns the combined list sorted newest-first.
 *
 * Pure logic: no Android types, no network. It takes two inputs already fetched:
 * - [DetectedWorkout]s read from Health Connect, and
 * - published workout events, already mapped to [DetectedWorkout] (e.g. via
 *   `WorkoutRecordEvent.toDetectedWorkout()`).
 */
object TrainingLog {
    /** Two workouts of the same activity that start within this many seconds are the same workout. */
    const val DEDUPE_TOLERANCE_SECONDS: Long = 15 * 60

    /**
     * Both passes compare against the original lists, so one published workout can flag several
     * Health Connect rows and be dropped once. Each check scans the other list in full, costing
     * size times size comparisons.
     */
    fun merge(
        healthConnect: List<DetectedWorkout>,
        published: List<DetectedWorkout>,
    ): List<DetectedWorkout> {
        // Flag Health Connect rows that were also published.
        val flaggedHealthConnect =
            healthConnect.map { recorded ->
                if (published.any { recorded.isProbablySameWorkoutAs(it) }) {
                    recorded.copy(published = true)
                } else {
                    recorded
                }
            }

        // Drop published workouts that duplicate something already in Health Connect.
        val dedupedPublished =
            published.filterNot { candidate ->
                healthConnect.any { recorded -> recorded.isProbablySameWorkoutAs(candidate) }
            }

        // The sort is stable, so rows with equal start times keep Health Connect rows ahead of
        // published ones.
        return (flaggedHealthConnect + dedupedPublished).sortedByDescending { it.startTimeEpochSeconds }
    }

    /**
     * The window is inclusive: starts 900 seconds apart still match, 901 do not. A different
     * exercise never matches, however close the start.
     */
    private fun DetectedWorkout.isProbablySameWorkoutAs(other: DetectedWorkout): Boolean =
        exercise == other.exercise && abs(startTimeEpochSeconds - other.startTimeEpochSeconds) <= DEDUPE_TOLERANCE_SECONDS
}
