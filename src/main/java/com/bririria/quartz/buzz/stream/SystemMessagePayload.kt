/*
 * Converts SystemMessagePayload to and from JSON with one shared Json instance that ignores
 * unknown keys; type holds values such as JOINED or ATTEST.
 */
package com.bririria.quartz.buzz.stream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Content of a [SystemMessageEvent]: what happened ([type]) and to whom ([pubkey]). */
@Serializable
data class SystemMessagePayload(
    val type: String,
    val pubkey: String? = null,
) {
    /**
     * A null pubkey is left out of the output, since kotlinx.serialization skips default values
     * unless configured otherwise.
     */
    fun encodeToJson(): String = json.encodeToString(serializer(), this)

    companion object {
        const val JOINED = "joined"
        const val ATTEST = "attest"

        private val json = Json { ignoreUnknownKeys = true }

        // Throws when text is not JSON or has no type.
        fun decodeFromJson(text: String): SystemMessagePayload = json.decodeFromString(serializer(), text)
    }
}
