/*
 * Maps an event kind to the constructor of its typed subclass, so events read through
 * Event.fromJson come back as the class for their kind. Each table entry is keyed by that class's
 * KIND constant. Its constructor reference takes id, pubKey, createdAt, tags, content and sig, in
 * that order. The kind itself is not passed to these constructors.
 */
package com.bririria.quartz.nip01Core.core

import com.bririria.quartz.buzz.jobs.JobAcceptedEvent
import com.bririria.quartz.buzz.jobs.JobCancelEvent
import com.bririria.quartz.buzz.jobs.JobErrorEvent
import com.bririria.quartz.buzz.jobs.JobProgressEvent
import com.bririria.quartz.buzz.jobs.JobRequestEvent
import com.bririria.quartz.buzz.stream.StreamMessagePinnedEvent
import com.bririria.quartz.buzz.stream.StreamMessageScheduledEvent
import com.bririria.quartz.buzz.stream.StreamMessageV2Event
import com.bririria.quartz.buzz.stream.StreamReminderEvent
import com.bririria.quartz.buzz.stream.SystemMessageEvent
import com.bririria.quartz.buzz.workflow.WorkflowApprovalEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepCompletedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepFailedEvent
import com.bririria.quartz.buzz.workflow.WorkflowStepStartedEvent
import com.bririria.quartz.buzz.workflow.WorkflowTriggerEvent
import com.bririria.quartz.buzz.workflow.WorkflowTriggeredEvent
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent
import com.bririria.quartz.nipF4Podcasts.episode.PodcastEpisodeEvent
import com.bririria.quartz.nipF4Podcasts.metadata.PodcastMetadataEvent
import com.bririria.quartz.nipXXPodcasting20.episode.Podcasting20EpisodeEvent
import com.bririria.quartz.nipXXPodcasting20.metadata.Podcasting20MetadataEvent
import com.bririria.quartz.nipXXPodcasting20.trailer.Podcasting20TrailerEvent

/** Builds the typed subclass for a kind; unknown kinds stay plain [Event]s. */
object EventFactory {
    /**
     * With mapOf, a repeated key keeps only its last pair, so two classes that shared a KIND would
     * leave just the later one reachable. Every constructor here has to match the six-argument
     * lambda type.
     */
    private val byKind =
        mapOf<Int, (String, String, Long, Array<Array<String>>, String, String) -> Event>(
            StreamMessageV2Event.KIND to ::StreamMessageV2Event,
            StreamMessagePinnedEvent.KIND to ::StreamMessagePinnedEvent,
            StreamMessageScheduledEvent.KIND to ::StreamMessageScheduledEvent,
            StreamReminderEvent.KIND to ::StreamReminderEvent,
            SystemMessageEvent.KIND to ::SystemMessageEvent,
            JobRequestEvent.KIND to ::JobRequestEvent,
            JobAcceptedEvent.KIND to ::JobAcceptedEvent,
            JobProgressEvent.KIND to ::JobProgressEvent,
            JobCancelEvent.KIND to ::JobCancelEvent,
            JobErrorEvent.KIND to ::JobErrorEvent,
            WorkflowTriggeredEvent.KIND to ::WorkflowTriggeredEvent,
            WorkflowStepStartedEvent.KIND to ::WorkflowStepStartedEvent,
            WorkflowStepFailedEvent.KIND to ::WorkflowStepFailedEvent,
            WorkflowTriggerEvent.KIND to ::WorkflowTriggerEvent,
            WorkflowStepCompletedEvent.KIND to ::WorkflowStepCompletedEvent,
            WorkflowApprovalEvent.KIND to ::WorkflowApprovalEvent,
            AdvertisedRelayListEvent.KIND to ::AdvertisedRelayListEvent,
            GitRepositoryEvent.KIND to ::GitRepositoryEvent,
            MintRecommendationEvent.KIND to ::MintRecommendationEvent,
            PodcastMetadataEvent.KIND to ::PodcastMetadataEvent,
            PodcastEpisodeEvent.KIND to ::PodcastEpisodeEvent,
            Podcasting20MetadataEvent.KIND to ::Podcasting20MetadataEvent,
            Podcasting20EpisodeEvent.KIND to ::Podcasting20EpisodeEvent,
            Podcasting20TrailerEvent.KIND to ::Podcasting20TrailerEvent,
        )

    /**
     * No field is checked here. A kind missing from the table, such as 1, builds a plain Event
     * with the same fields, kind included.
     */
    fun create(
        id: String,
        pubKey: String,
        createdAt: Long,
        kind: Int,
        tags: Array<Array<String>>,
        content: String,
        sig: String,
    ): Event = byKind[kind]?.invoke(id, pubKey, createdAt, tags, content, sig) ?: Event(id, pubKey, createdAt, kind, tags, content, sig)
}
