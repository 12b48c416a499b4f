package com.bririria.amethyst.cli.commands

/**
 * Orders map entries by their `Int` value, largest first.
 */
class ValueDescendingComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped to sort descending; a non-entry or non-Int value throws
     * ClassCastException.
     */
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int = compareValues((b as Map.Entry<*, *>).value as Int, (a as Map.Entry<*, *>).value as Int)
}
