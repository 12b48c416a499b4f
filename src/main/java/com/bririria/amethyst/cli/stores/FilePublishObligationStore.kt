/*
 * Persists engine-produced publish obligations and per-group gate strings as files in one shared
 * directory, told apart only by their .obligation and .gate suffixes. The directory is set up
 * through SecureFileIO.secureMkdirs at construction. Saves replace whole files through
 * SecureFileIO.writeBytesAtomic, deletes go through deleteOrWarn, and loads rescan the directory
 * by suffix.
 */
package com.bririria.amethyst.cli.stores

import com.bririria.amethyst.cli.SecureFileIO
import com.bririria.amethyst.commons.util.deleteOrWarn
import com.bririria.quartz.marmot.protocolCore.MarmotPublishObligationStore
import java.io.File

/**
 * File-backed [MarmotPublishObligationStore]: one file per obligation keyed by
 * `obligationId`, value = the opaque bytes the engine produced, plus one `.gate` file per group.
 * Writes go through an atomic overwrite.
 */
class FilePublishObligationStore(
    private val dir: File,
) : MarmotPublishObligationStore {
    init {
        SecureFileIO.secureMkdirs(dir)
    }

    /**
     * The id goes into the file name unchanged, so saving the same id again overwrites the earlier
     * obligation.
     */
    private fun file(obligationId: String): File = File(dir, "$obligationId.obligation")

    override suspend fun save(
        obligationId: String,
        bytes: ByteArray,
    ) {
        SecureFileIO.writeBytesAtomic(file(obligationId), bytes)
    }

    override suspend fun delete(obligationId: String) {
        deleteOrWarn(file(obligationId), "FilePublishObligationStore", "publish obligation")
    }

    /**
     * Results are sorted by file name, and files that fail to read are skipped; if listFiles
     * returns null, an empty list is returned.
     */
    override suspend fun loadAll(): List<ByteArray> =
        dir
            .listFiles { f -> f.isFile && f.name.endsWith(".obligation") }
            ?.sortedBy { it.name }
            ?.mapNotNull { runCatching { it.readBytes() }.getOrNull() }
            ?: emptyList()

    private fun gateFile(groupId: String): File = File(dir, "$groupId.gate")

    override suspend fun saveGate(
        groupId: String,
        gate: String,
    ) {
        SecureFileIO.writeBytesAtomic(gateFile(groupId), gate.encodeToByteArray())
    }

    override suspend fun deleteGate(groupId: String) {
        deleteOrWarn(gateFile(groupId), "FilePublishObligationStore", "outbound gate")
    }

    override suspend fun loadGates(): Map<String, String> =
        dir
            .listFiles { f -> f.isFile && f.name.endsWith(".gate") }
            ?.mapNotNull { f -> runCatching { f.name.removeSuffix(".gate") to f.readText().trim() }.getOrNull() }
            ?.toMap() ?: emptyMap()
}
