package com.bririria.quartz.nip50Search

/** Receives each piece of text an event hands to the full-text index. */
fun interface IndexableFieldVisitor {
    fun visit(text: String)
}

/** An event whose text is indexed for NIP-50 search. */
interface SearchableEvent {
    fun indexableContent(): String

    /**
     * Each indexable piece of text reaches [visitor] through its own call.
     */
    fun forEachIndexableField(visitor: IndexableFieldVisitor)
}
