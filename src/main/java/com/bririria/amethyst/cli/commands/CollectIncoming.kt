package com.bririria.amethyst.cli.commands

import com.bririria.quartz.marmot.appComponents.agentTextStream.AgentTextStreamSubscriber
import com.bririria.quartz.marmot.appComponents.agentTextStream.transport.MarmotQuicStream

// Feeds every incoming record to OutcomeCollector, which
// throws StreamComplete once the stream reaches a terminal status.
internal suspend fun collectIncoming(
    stream: MarmotQuicStream,
    subscriber: AgentTextStreamSubscriber,
    outcomes: MutableMap<String, Int>,
) {
    // Returns only by a StreamComplete throw or when the incoming flow ends; that exception
    // propagates to the caller, which must catch it.
    stream.incoming().collect(OutcomeCollector(subscriber, outcomes))
}
