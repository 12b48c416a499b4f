package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.search.calendar.DateField

/**
 * The picker currently anchored to a partial token.
 */
@Immutable
sealed interface ActivePicker {
    /** Token whose value the picker is editing. */
    val token: PartialToken

    /** People picker. */
    data class People(
        override val token: PartialToken,
        /** Key field the token belongs to. */
        val keyField: KeyField,
    ) : ActivePicker

    /** Date picker. */
    data class Calendar(
        override val token: PartialToken,
        /** Date field the token belongs to. */
        val dateField: DateField,
    ) : ActivePicker

    /** Group picker. */
    data class Group(
        override val token: PartialToken,
    ) : ActivePicker

    /** Kind picker. */
    data class Kind(
        override val token: PartialToken,
    ) : ActivePicker
}
