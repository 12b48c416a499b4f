package com.bririria.amethyst.commons.model.buzz

/** A workflow run as folded from its events: where it stands and when that last changed. */
data class WorkflowRun(
    val runId: String,
    val state: WorkflowRunState,
    val updatedAt: Long,
)
