/*
 * Reads and writes the two tags that workflow events share: the channel tag through ChannelTag,
 * and the d tag holding a workflow id. Each reader returns the first match or null.
 */
package com.bririria.quartz.buzz.workflow

import com.bririria.quartz.concord.cord03Channels.tags.ChannelTag
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.core.has

fun Array<Array<String>>.workflowChannel(): String? = firstNotNullOfOrNull { ChannelTag.parse(it) }

/**
 * Only tags for which has(1) holds are read.
 */
fun Array<Array<String>>.workflowDTag(): String? = firstOrNull { it.has(1) && it[0] == "d" }?.get(1)

fun <T : Event> TagArrayBuilder<T>.workflowChannel(channelId: String) = add(ChannelTag.assemble(channelId))

fun <T : Event> TagArrayBuilder<T>.workflowDTag(workflowId: String) = add(arrayOf("d", workflowId))
