/*
 * Packages the ban-gate check as a (ControlEdition) -> Boolean: each invoke passes the captured
 * owner, banned set and role-map holders, plus the edition, to
 * AuthorityResolver.resolveOnceBanGate and returns its result.
 */
package com.bririria.quartz.concord.cord04Roles

import kotlin.jvm.internal.Ref

/**
 * Checks an edition against the ban gate of the resolver.
 */
internal class ResolveOnceBanHead(
    private val ownerLower: String,
    private val bannedAuthors: MutableSet<String>,
    private val memberRoles: Ref.ObjectRef<MutableMap<String, MutableSet<String>>>,
    private val roles: Ref.ObjectRef<MutableMap<String, RoleEntity>>,
) : (ControlEdition) -> Boolean {
    override fun invoke(retry: ControlEdition) =
        AuthorityResolver.resolveOnceBanGate(
            ownerLower, bannedAuthors, memberRoles, roles, retry,
        )
}
