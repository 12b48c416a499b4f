package com.bririria.quartz.nip01Core.signers

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** An unsigned event of type [T]: everything but the pubkey, id and signature. */
class EventTemplate<T : Event>(
    val createdAt: Long,
    val kind: Int,
    val tags: Array<Array<String>>,
    val content: String,
)

/**
 * Runs [initializer] on a new builder; tags keep the order they were added, and there are none by
 * default.
 */
fun <T : Event> eventTemplate(
    kind: Int,
    content: String,
    createdAt: Long,
    initializer: TagArrayBuilder<T>.() -> Unit = {},
): EventTemplate<T> = EventTemplate(createdAt, kind, TagArrayBuilder<T>().apply(initializer).build(), content)
