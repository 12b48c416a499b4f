package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context

/**
 * Poll-visitor: returns a payload when the user given in `rawArgs[1]` is a
 * current member of the group given in `rawArgs[0]`, null otherwise.
 */
internal suspend fun awaitMemberLookup(
    ctx: Context,
    rawArgs: Array<String>,
): Map<String, Any?>? {
    val gid = ctx.resolveGroupId(rawArgs[0])
    val target = ctx.requireUserHex(rawArgs[1])
    // Before joining, the group is treated as not found, so polling continues instead of failing.
    if (!ctx.marmot.isMember(gid)) return null
    // Matches on the exact hex string from requireUserHex, so any other encoding never matches.
    val found = ctx.marmot.memberPubkeys(gid).any { it.pubkey == target }
    return if (found) {
        mapOf(
            "group_id" to gid,
            "pubkey" to target,
            "epoch" to ctx.marmot.groupEpoch(gid),
        )
    } else {
        null
    }
}
