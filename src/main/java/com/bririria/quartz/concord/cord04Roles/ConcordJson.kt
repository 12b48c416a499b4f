package com.bririria.quartz.concord.cord04Roles

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Shared lenient [Json]: unknown keys are ignored and nulls are not
 * written explicitly. Decoding failures yield null.
 */
object ConcordJson {
    val instance: Json =
        Json {
            ignoreUnknownKeys = true
            // Lenient parsing accepts unquoted keys and strings, so loosely formatted content
            // still decodes.
            isLenient = true
            explicitNulls = false
        }

    inline fun <reified T> decodeOrNull(content: String): T? {
        // Any exception, including malformed JSON or a type mismatch, becomes null, so callers
        // cannot tell failure from absence.
        return try {
            instance.decodeFromString<T>(content)
        } catch (e: Exception) {
            null
        }
    }

    fun decodeBanlist(content: String): List<String>? {
        return try {
            // Decodes only a JSON array of strings; an object or a non-string element gives null.
            instance.decodeFromString(ListSerializer(String.serializer()), content)
        } catch (e: Exception) {
            null
        }
    }
}
