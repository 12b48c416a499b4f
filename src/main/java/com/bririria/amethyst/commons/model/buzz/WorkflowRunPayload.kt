/*
 * Serializable bundle of workflow run fields; each property defaults to null, so input with
 * missing keys still decodes.
 */
package com.bririria.amethyst.commons.model.buzz

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowRunPayload(
    val run: String? = null,
    val workflow: String? = null,
    val task: String? = null,
    val step: String? = null,
    val pr: String? = null,
    val error: String? = null,
    val note: String? = null,
)
