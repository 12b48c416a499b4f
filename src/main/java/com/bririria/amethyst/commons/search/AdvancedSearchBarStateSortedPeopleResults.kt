/*
 * Sorts users with SearchResultSorter.sortPeople in the given order and returns them as an
 * ImmutableList.
 */
package com.bririria.amethyst.commons.search

import com.bririria.amethyst.commons.model.User
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

internal fun ImmutableList<User>.sortedPeopleResults(order: SearchSortOrder): ImmutableList<User> = SearchResultSorter.sortPeople(this, order).toImmutableList()
