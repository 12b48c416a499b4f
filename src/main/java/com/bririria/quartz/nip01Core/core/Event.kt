/*
 * Holds a signed NIP-01 event and converts it to and from JSON. The id is recomputed as the
 * SHA-256 of the compact array [0, pubkey, created_at, kind, tags, content], and the Schnorr
 * signature is checked through Secp256k1. fromJson requires pubkey, created_at and kind, defaults
 * the other fields to empty, and hands everything to EventFactory, which picks a subclass by kind.
 * Kind ranges sort events into replaceable, addressable or ephemeral, and address() depends on
 * that. Equality and hashing use the id alone.
 */
package com.bririria.quartz.nip01Core.core

import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.utils.Hex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.int
import java.security.MessageDigest

/**
 * A signed NIP-01 event. Subclasses add typed accessors for their kind; [EventFactory] picks the
 * subclass when an event is read.
 */
open class Event(
    val id: String,
    val pubKey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: Array<Array<String>>,
    val content: String,
    val sig: String,
) {
    /**
     * The key order is fixed. An empty sig is left out, and fromJson turns a missing sig back into
     * "".
     */
    fun toJson(): String =
        buildJsonObject {
            put("id", JsonPrimitive(id))
            put("pubkey", JsonPrimitive(pubKey))
            put("created_at", JsonPrimitive(createdAt))
            put("kind", JsonPrimitive(kind))
            put("tags", tagsJson(tags))
            put("content", JsonPrimitive(content))
            if (sig.isNotEmpty()) put("sig", JsonPrimitive(sig))
        }.toString()

    /** The id matches the content and the BIP-340 signature holds for the pubkey. */
    fun verify(): Boolean = id == computeId(pubKey, createdAt, kind, tags, content) && verifySignature()

    /**
     * A non-hex or wrong-length field gives false instead of throwing; verifySchnorr itself
     * rejects signatures that are not 64 bytes and keys that are not 32 bytes.
     */
    fun verifySignature(): Boolean = runCatching { Secp256k1.verifySchnorr(Hex.decode(sig), Hex.decode(id), Hex.decode(pubKey)) }.getOrDefault(false)

    /**
     * Tags holding only a name are skipped: in [["e"],["e","x"]], tagValue("e") is "x".
     */
    fun tagValue(name: String): String? = tags.firstOrNull { it.has(1) && it[0] == name }?.get(1)

    fun tagValues(name: String): List<String> = tags.filter { it.has(1) && it[0] == name }.map { it[1] }

    /** NIP-40 expiration, if the event carries one. */
    fun expiration(): Long? = tagValue("expiration")?.toLongOrNull()

    /**
     * Kinds 0 and 3, plus the whole 10000–19999 range.
     */
    fun isReplaceable() = kind == 0 || kind == 3 || kind in 10000..19999

    fun isAddressable() = kind in 30000..39999

    fun isEphemeral() = kind in 20000..29999

    /**
     * A missing d tag and an empty one both give "".
     */
    fun dTag(): String = tagValue("d") ?: ""

    /** `kind:pubkey:d` for addressable events, `kind:pubkey:` for replaceable ones. */
    fun address(): String = "$kind:$pubKey:${if (isAddressable()) dTag() else ""}"

    /**
     * Two events with the same id but different signatures compare equal.
     */
    override fun equals(other: Any?) = other is Event && other.id == id

    override fun hashCode() = id.hashCode()

    companion object {
        // Shared by toJson and computeId, so the tags are serialized the same way for output and
        // for hashing.
        fun tagsJson(tags: Array<Array<String>>) = buildJsonArray { tags.forEach { t -> add(buildJsonArray { t.forEach { add(JsonPrimitive(it)) } }) } }

        fun computeId(
            pubKey: String,
            createdAt: Long,
            kind: Int,
            tags: Array<Array<String>>,
            content: String,
        ): String {
            // Compact JSON from kotlinx: pubkey "ab", created_at 1, kind 1, no tags and content
            // "hi" give [0,"ab",1,1,[],"hi"].
            val serial =
                buildJsonArray {
                    add(JsonPrimitive(0))
                    add(JsonPrimitive(pubKey))
                    add(JsonPrimitive(createdAt))
                    add(JsonPrimitive(kind))
                    add(tagsJson(tags))
                    add(JsonPrimitive(content))
                }.toString()
            // The serialization is hashed as UTF-8 bytes, and the digest is returned as lowercase
            // hex through Hex.encode.
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(serial.encodeToByteArray()))
        }

        // A tag that is not an array, or an entry that is not a primitive, throws.
        fun parseTags(arr: JsonArray): Array<Array<String>> = arr.map { t -> t.jsonArray.map { it.jsonPrimitive.content }.toTypedArray() }.toTypedArray()

        /** Reads an event and builds the subclass of its kind. */
        fun fromJson(json: String): Event {
            // A missing pubkey, created_at or kind makes getValue throw NoSuchElementException.
            val o = Json.parseToJsonElement(json).jsonObject
            // The id is taken as given, neither recomputed nor checked; only verify() compares it.
            return EventFactory.create(
                o["id"]?.jsonPrimitive?.content ?: "",
                o.getValue("pubkey").jsonPrimitive.content,
                o.getValue("created_at").jsonPrimitive.long,
                o.getValue("kind").jsonPrimitive.int,
                parseTags(o["tags"]?.jsonArray ?: JsonArray(emptyList())),
                o["content"]?.jsonPrimitive?.content ?: "",
                o["sig"]?.jsonPrimitive?.content ?: "",
            )
        }
    }
}

/** True when the tag has an entry at [index]. */
fun Array<String>.has(index: Int): Boolean = size > index
