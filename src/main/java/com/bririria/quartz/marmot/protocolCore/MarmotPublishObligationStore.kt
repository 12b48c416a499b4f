package com.bririria.quartz.marmot.protocolCore

/**
 * Durable record of what the engine must still publish: opaque obligations by id, and one
 * outbound gate string per group.
 */
interface MarmotPublishObligationStore {
    /**
     * Saving under an id already stored happens on every flush retry.
     */
    suspend fun save(obligationId: String, bytes: ByteArray)

    suspend fun delete(obligationId: String)

    suspend fun loadAll(): List<ByteArray>

    suspend fun saveGate(groupId: String, gate: String)

    suspend fun deleteGate(groupId: String)

    suspend fun loadGates(): Map<String, String>
}
