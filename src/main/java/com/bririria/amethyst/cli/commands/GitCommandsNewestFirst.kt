package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent

internal class GitCommandsNewestFirst<T> : Comparator<Any> {
    override fun compare(
        a: Any,
        b: Any,
    ): Int {
        // Both arguments must be GitRepositoryEvent; any other type throws ClassCastException
        // here. Arguments are swapped, so larger createdAt sorts first: 200 before 100.
        return compareValues((b as GitRepositoryEvent).createdAt, (a as GitRepositoryEvent).createdAt)
    }
}
