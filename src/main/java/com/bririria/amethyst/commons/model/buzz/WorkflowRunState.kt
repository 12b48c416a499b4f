package com.bririria.amethyst.commons.model.buzz

/**
 * Lifecycle states of a workflow run.
 */
enum class WorkflowRunState {
    TRIGGERED,
    RUNNING,
    /**
     * Only this state is ranked first by the priority comparator.
     */
    AWAITING_APPROVAL,
    APPROVED,
    COMPLETED,
    FAILED,
    CANCELLED,
    DENIED,
}
