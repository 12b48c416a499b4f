/*
 * Returns true only for GitRepositoryEvent values; null and every other type give false.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent

internal object GitCommandsListFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is GitRepositoryEvent
}
