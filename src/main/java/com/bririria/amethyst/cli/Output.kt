package com.bririria.amethyst.cli

import com.fasterxml.jackson.databind.ObjectMapper

/** Command results: one JSON document per [emit] on stdout. */
object Output {
    val mapper = ObjectMapper()

    fun emit(value: Any?) {
        // One line per document, flushed so a reader waiting on stdout sees each result at once.
        println(mapper.writeValueAsString(value))
        System.out.flush()
    }
}
