/*
 * Accepts a batch of ids and returns without doing anything.
 */
package com.bririria.geode.mirror

private suspend fun ignoreCatchUpBatch(batch: List<String>) {}
