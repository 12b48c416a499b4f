package com.bririria.amethyst.cli.commands

import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamRecordV1
import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamSubscriber
import com.bririria.quartz.marmot.appComponents.agentTextStream.PreviewStatus
import com.bririria.quartz.marmot.appComponents.agentTextStream.RecordOutcome

import kotlinx.coroutines.flow.FlowCollector

// FlowCollector that routes records through the
// subscriber and bumps an outcomes counter. Throws
// StreamComplete to cancel the collection once the
// subscriber reports a terminal status.
internal class OutcomeCollector(
    private val subscriber: AgentTextStreamSubscriber,
    private val outcomes: MutableMap<String, Int>,
) : FlowCollector<AgentTextStreamRecordV1> {
    override suspend fun emit(value: AgentTextStreamRecordV1) {
        val outcome = subscriber.accept(value)
        val name = outcome.name
        // Every outcome is counted by enum name, rejected ones too; a first sighting starts at 1.
        outcomes[name] = (outcomes[name] ?: 0) + 1
        // Only an accepted record can move status to terminal, so status is checked only then.
        if (outcome == RecordOutcome.Accepted) {
            when (subscriber.status) {
                PreviewStatus.FINISHED, PreviewStatus.ABORTED -> {
                    // The record that finished the stream is already counted before this throw
                    // ends collection.
                    throw StreamCommands.StreamComplete()
                }

                else -> {}
            }
        }
    }
}
