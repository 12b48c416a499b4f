package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context

/**
 * Poll-visitor: returns a payload when the user given in `rawArgs[1]` is in
 * the admin set of the group given in `rawArgs[0]`, null otherwise.
 */
internal suspend fun awaitAdminLookup(
    ctx: Context,
    rawArgs: Array<String>,
): Map<String, Any?>? {
    val gid = ctx.resolveGroupId(rawArgs[0])
    val target = ctx.requireUserHex(rawArgs[1])
    // Not being a member yet yields null rather than an error, so a poll keeps waiting until this
    // user joins the group.
    if (!ctx.marmot.isMember(gid)) return null
    val view = ctx.marmot.groupView(gid)
    // A missing view or admin list counts as "not admin", so the poll keeps waiting.
    if (view?.adminPubkeys?.contains(target) != true) return null
    return mapOf(
        "group_id" to gid,
        "pubkey" to target,
        "epoch" to ctx.marmot.groupEpoch(gid),
    )
}
