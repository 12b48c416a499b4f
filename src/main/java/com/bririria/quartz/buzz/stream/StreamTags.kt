/*
 * Reads and writes the tags of stream messages: the channel, p mentions, a broadcast marker and
 * the e tag of a target message. Each builder adds the tag its same-named reader finds.
 */
package com.bririria.quartz.buzz.stream

import com.bririria.quartz.concord.cord03Channels.tags.ChannelTag
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.core.has

fun channel(tags: Array<Array<String>>): String? = tags.firstNotNullOfOrNull { ChannelTag.parse(it) }

/**
 * Every p value in tag order, duplicates kept; empty when there are none.
 */
fun mentions(tags: Array<Array<String>>): List<String> = tags.filter { it.has(1) && it[0] == "p" }.map { it[1] }

/**
 * A broadcast tag counts whether or not it has further entries.
 */
fun isBroadcast(tags: Array<Array<String>>): Boolean = tags.any { it.isNotEmpty() && it[0] == "broadcast" }

fun targetMessage(tags: Array<Array<String>>): String? = tags.firstOrNull { it.has(1) && it[0] == "e" }?.get(1)

fun <T : Event> TagArrayBuilder<T>.channel(channelId: String) = add(ChannelTag.assemble(channelId))

fun <T : Event> TagArrayBuilder<T>.mention(pubKey: String) = add(arrayOf("p", pubKey))

/**
 * Adds one p tag per key, in list order, and returns the builder.
 */
fun <T : Event> TagArrayBuilder<T>.mentions(pubKeys: List<String>) = apply { pubKeys.forEach { mention(it) } }

fun <T : Event> TagArrayBuilder<T>.broadcast() = add(arrayOf("broadcast"))

fun <T : Event> TagArrayBuilder<T>.targetMessage(eventId: String) = add(arrayOf("e", eventId))
