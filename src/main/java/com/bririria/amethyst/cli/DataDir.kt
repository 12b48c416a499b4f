/*
 * Maps the account folder to its fixed files and reads and writes JSON through the shared Output
 * mapper, with every write going through SecureFileIO's atomic replace. relays() gives an empty
 * list when relays.json is absent, so each caller decides whether that is an error. The default
 * root is AMY_DATA_DIR, else .amy in the user's home.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.fasterxml.jackson.core.type.TypeReference
import java.io.File

/** The account's folder: key, relay list, local event store and per-family state files. */
class DataDir(
    val root: File,
) {
    val eventsDir = File(root, "events")
    val keyFile = File(root, "key")
    val relaysFile = File(root, "relays.json")

    fun file(name: String) = File(root, name)

    fun hasIdentity() = keyFile.exists()

    fun relays(): List<NormalizedRelayUrl> =
        readJson(relaysFile, object : TypeReference<List<String>>() {})?.map { NormalizedRelayUrl(it) } ?: emptyList()

    fun saveRelays(relays: List<NormalizedRelayUrl>) = writeJson(relaysFile, relays.map { it.url })

    /**
     * A missing file gives null rather than an error, while a present but malformed file lets the
     * mapper's exception through.
     */
    fun <T> readJson(file: File, type: TypeReference<T>): T? = if (file.exists()) Output.mapper.readValue(file, type) else null

    fun writeJson(file: File, value: Any?) = SecureFileIO.writeBytesAtomic(file, Output.mapper.writeValueAsBytes(value))

    companion object {
        fun default(): DataDir = DataDir(File(System.getenv("AMY_DATA_DIR") ?: File(System.getProperty("user.home"), ".amy").path))
    }
}
