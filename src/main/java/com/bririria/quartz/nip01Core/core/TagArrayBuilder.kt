package com.bririria.quartz.nip01Core.core

/** Collects tags in the order they are added; [T] is the event type the tags are for. */
class TagArrayBuilder<T : Event> {
    private val tags = mutableListOf<Array<String>>()

    fun add(tag: Array<String>): TagArrayBuilder<T> = apply { tags.add(tag) }

    fun addAll(list: List<Array<String>>): TagArrayBuilder<T> = apply { tags.addAll(list) }

    /**
     * Copies into a new outer array; the inner tag arrays are the same objects that were added.
     */
    fun build(): Array<Array<String>> = tags.toTypedArray()
}
