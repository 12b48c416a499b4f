// STAND-IN for a QUIC stream between group members: no QUIC stack is served for this, so each
// record travels as an inner event (ephemeral kind 20445) of the marmot group over the relay.
package com.bririria.quartz.marmot.appComponents.agentTextStream.transport

import com.bririria.quartz.marmot.MarmotEngine
import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamRecordV1
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class MarmotQuicStream(
    private val engine: MarmotEngine,
    private val groupId: String,
) {
    /**
     * A plain send, not an obligation, so it throws when no relay accepts and is never retried.
     * The kind sits in Event's ephemeral range, 20000..29999.
     */
    suspend fun send(record: AgentTextStreamRecordV1): Event = engine.send(groupId, eventTemplate<Event>(RECORD_KIND, record.encode(), TimeUtils.now()))

    /** The group's records: those already on the relays, then new ones as they arrive. */
    fun incoming(): Flow<AgentTextStreamRecordV1> =
        engine.subscribe(Filter(kinds = listOf(MarmotEngine.GROUP_EVENT_KIND), tags = mapOf("h" to listOf(groupId))))
            .mapNotNull { outer -> engine.open(groupId, outer)?.takeIf { it.kind == RECORD_KIND }?.let { AgentTextStreamRecordV1.decodeOrNull(it.content) } }

    companion object {
        const val RECORD_KIND = 20445
    }
}
