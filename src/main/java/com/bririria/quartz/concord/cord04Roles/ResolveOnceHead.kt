/*
 * Packages the grant-gate check as a (ControlEdition) -> Boolean: each invoke hands the captured
 * owner, banned set, role-map holders and newRoles, plus the edition, to
 * AuthorityResolver.resolveOnceGrantGate and returns its result.
 */
package com.bririria.quartz.concord.cord04Roles

import kotlin.jvm.internal.Ref

/**
 * Checks an edition against the grant gate of the resolver.
 */
internal class ResolveOnceHead(
    private val ownerLower: String,
    private val bannedAuthors: MutableSet<String>,
    private val memberRoles: Ref.ObjectRef<MutableMap<String, MutableSet<String>>>,
    private val roles: Ref.ObjectRef<MutableMap<String, RoleEntity>>,
    private val newRoles: HashMap<String, RoleEntity>,
) : (ControlEdition) -> Boolean {
    override fun invoke(retry: ControlEdition) =
        AuthorityResolver.resolveOnceGrantGate(
            ownerLower, bannedAuthors, memberRoles, roles, newRoles, retry,
        )
}
