/*
 * Reads and writes the tags of job events. Each reader returns the value of the first matching
 * tag, or null, and each builder adds the tag its same-named reader finds.
 */
package com.bririria.quartz.buzz.jobs

import com.bririria.quartz.concord.cord03Channels.tags.ChannelTag
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.core.has

/**
 * Tags for which has(1) is false are skipped, so it[1] is read only after that check passes.
 */
private fun Array<Array<String>>.first(name: String) = firstOrNull { it.has(1) && it[0] == name }?.get(1)

fun Array<Array<String>>.jobRequest(): String? = first("e")

/**
 * Takes the first tag that ChannelTag.parse accepts, wherever it sits in the array.
 */
fun Array<Array<String>>.jobChannel(): String? = firstNotNullOfOrNull { ChannelTag.parse(it) }

fun Array<Array<String>>.jobParticipant(): String? = first("p")

fun Array<Array<String>>.jobStatus(): String? = first("status")

fun <T : Event> TagArrayBuilder<T>.jobRequest(requestId: String) = add(arrayOf("e", requestId))

fun <T : Event> TagArrayBuilder<T>.jobChannel(channelId: String) = add(ChannelTag.assemble(channelId))

fun <T : Event> TagArrayBuilder<T>.jobParticipant(pubKey: String) = add(arrayOf("p", pubKey))

fun <T : Event> TagArrayBuilder<T>.jobStatus(status: String) = add(arrayOf("status", status))
