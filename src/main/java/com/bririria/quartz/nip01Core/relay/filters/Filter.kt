/*
 * Models a relay filter, tests events against it locally, and converts it to and from the JSON
 * object sent in REQ messages. `match` applies every non-null field as an AND of conditions and
 * ignores `limit`. `toJsonObject` and `fromJsonObject` map each field to its wire key, with tag
 * names gaining or losing the `#` prefix.
 */
package com.bririria.quartz.nip01Core.relay.filters

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** A NIP-01 filter; [tags] are keyed by the tag name without the `#`. */
data class Filter(
    val ids: List<String>? = null,
    val authors: List<String>? = null,
    val kinds: List<Int>? = null,
    val tags: Map<String, List<String>>? = null,
    val since: Long? = null,
    val until: Long? = null,
    val limit: Int? = null,
    val search: String? = null,
) {
    /**
     * A null field imposes no condition, while an empty list matches nothing. `since` and `until`
     * are inclusive.
     */
    fun match(event: Event): Boolean {
        if (ids != null && event.id !in ids) return false
        if (authors != null && event.pubKey !in authors) return false
        if (kinds != null && event.kind !in kinds) return false
        if (since != null && event.createdAt < since) return false
        if (until != null && event.createdAt > until) return false
        // Each tag entry needs at least one event tag whose first element is the name and whose
        // second element is in the values. For example, `{"p": [a, b]}` matches an event tag
        // `["p", b, ...]`.
        tags?.forEach { (name, values) -> if (event.tags.none { it.size > 1 && it[0] == name && it[1] in values }) return false }
        if (search != null) {
            val text = event.content.lowercase()
            // Every whitespace-separated word of `search` must occur as a substring of the
            // lower-cased content. For example, "Hello World" matches "worldwide, hello!". A blank
            // search passes every event.
            if (search.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.any { it !in text }) return false
        }
        return true
    }

    /**
     * Null fields are left out. For example, `Filter(kinds = [1], tags = {"e": [x]})` becomes
     * `{"kinds":[1],"#e":["x"]}`.
     */
    fun toJsonObject(): JsonObject =
        buildJsonObject {
            ids?.let { put("ids", strings(it)) }
            authors?.let { put("authors", strings(it)) }
            kinds?.let { k -> put("kinds", JsonArray(k.map { JsonPrimitive(it) })) }
            tags?.forEach { (name, values) -> put("#$name", strings(values)) }
            since?.let { put("since", JsonPrimitive(it)) }
            until?.let { put("until", JsonPrimitive(it)) }
            limit?.let { put("limit", JsonPrimitive(it)) }
            search?.let { put("search", JsonPrimitive(it)) }
        }

    fun toJson(): String = toJsonObject().toString()

    companion object {
        private fun strings(list: List<String>) = JsonArray(list.map { JsonPrimitive(it) })

        // Absent keys give null fields, and every key starting with `#` becomes a tag entry. A
        // value of the wrong JSON shape, or non-integer kinds, throws. With no `#` keys, `tags` is
        // null rather than an empty map, so a filter without tags compares equal after a round
        // trip.
        fun fromJsonObject(o: JsonObject): Filter {
            fun list(key: String) = o[key]?.jsonArray?.map { it.jsonPrimitive.content }
            return Filter(
                ids = list("ids"),
                authors = list("authors"),
                kinds = o["kinds"]?.jsonArray?.map { it.jsonPrimitive.int },
                tags = o.keys.filter { it.startsWith("#") }.associate { it.substring(1) to list(it)!! }.ifEmpty { null },
                since = o["since"]?.jsonPrimitive?.long,
                until = o["until"]?.jsonPrimitive?.long,
                limit = o["limit"]?.jsonPrimitive?.int,
                search = o["search"]?.jsonPrimitive?.content,
            )
        }
    }
}
