/*
 * Suspends the caller until another coroutine supplies a string result.
 */
package com.bririria.quartz.experimental.graperank

import kotlinx.coroutines.CompletableDeferred

/**
 * Throws instead of returning if the deferred completes exceptionally.
 */
suspend fun awaitReason(done: CompletableDeferred<String>): String = done.await()
