package com.bririria.quartz.experimental.clink.debits

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The service's answer to a debit request: `res` "ok", or an error with its code. */
data class DebitEvent(
    val answer: JsonObject,
) {
    /**
     * A missing res, or a res that is not a primitive, counts as not ok.
     */
    val ok get() = field("res") == "ok"

    /**
     * Null when the field is absent, JSON null, or an object or array.
     */
    fun field(name: String): String? = (answer[name] as? JsonPrimitive)?.contentOrNull
}
