/*
 * Suspends until the worker scope's Job finishes, or returns at once without one.
 */
package com.bririria.geode.mirror

import kotlinx.coroutines.Job

internal suspend fun MirrorWorker.joinScopeJob() {
    scope.coroutineContext[Job]?.join()
}
