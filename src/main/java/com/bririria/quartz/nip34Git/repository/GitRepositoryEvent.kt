/*
 * Reads and builds kind-30617 repository announcements. The accessors read tags of a received
 * event, while `build` produces an unsigned template with empty content. In that template, `d` and
 * `name` both take the repository id, each list tag is written only when non-empty, and the
 * caller's initializer appends its tags last.
 */
package com.bririria.quartz.nip34Git.repository

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** Kind 30617: a git repository announcement (NIP-34). */
class GitRepositoryEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun name() = tagValue("name")

    fun description() = tagValue("description")

    /** Every value of the `clone` tags (one tag may hold several). */
    fun clone(): List<String> = tags.filter { it.firstOrNull() == "clone" }.flatMap { it.drop(1) }

    companion object {
        const val KIND = 30617
        const val STATE_KIND = 30618

        /**
         * The earliest commit becomes `["r", commit, "euc"]`. `initializer` runs last, so its tags
         * follow the built-in ones.
         */
        fun build(
            id: String,
            description: String,
            clone: List<String>,
            web: List<String>,
            relays: List<String>,
            earliestCommit: String?,
            maintainers: List<String>,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<GitRepositoryEvent>.() -> Unit = {},
        ): EventTemplate<GitRepositoryEvent> =
            eventTemplate(KIND, "", createdAt) {
                add(arrayOf("d", id))
                add(arrayOf("name", id))
                add(arrayOf("description", description))
                // Puts all values in one tag, such as `["clone", u1, u2]`.
                if (clone.isNotEmpty()) add(arrayOf("clone") + clone)
                if (web.isNotEmpty()) add(arrayOf("web") + web)
                if (relays.isNotEmpty()) add(arrayOf("relays") + relays)
                earliestCommit?.let { add(arrayOf("r", it, "euc")) }
                if (maintainers.isNotEmpty()) add(arrayOf("maintainers") + maintainers)
                initializer()
            }
    }
}
