/*
 * Supplies the shared command runner and the Marmot group commands built on it. `command` opens a
 * context, takes positionals, rejects unknown flags, runs the block and prints its result.
 * `groupCommand` adds a `syncAll` of group state before the block, so each group command sees
 * relay updates. Commands that change a group go through `adminGroup`, which resolves the group
 * and requires membership and admin rights before any commit.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.quartz.marmot.GroupState

/** [command], after reading the groups from the relays. */
internal suspend fun groupCommand(dataDir: DataDir, rest: Array<String>, block: suspend (Context, List<String>) -> Any?): Int = groupCommand(dataDir, Args(rest), block)

/** The same, for commands that read their own flags from [args] first. */
internal suspend fun groupCommand(dataDir: DataDir, args: Args, block: suspend (Context, List<String>) -> Any?): Int =
    command(dataDir, args) { ctx, pos ->
        ctx.marmot.syncAll()
        // Runs only after the sync, so membership and admin checks use current state.
        block(ctx, pos)
    }

/** Opens the context, reads the positionals of [args], runs [block] and prints its result. */
internal suspend fun command(dataDir: DataDir, args: Args, block: suspend (Context, List<String>) -> Any?): Int =
    Context.use(dataDir) { ctx ->
        val pos = args.positionals()
        // Positionals are taken before unknown flags are rejected. Flags a command needs must
        // therefore be read from args before command is called.
        args.rejectUnknown()
        Output.emit(block(ctx, pos))
        // The exit code is 0 whenever the block returns. Failures escape as exceptions from fail
        // or usage.
        0
    }

internal fun GroupState.view() = mapOf("group_id" to groupId, "name" to name, "epoch" to epoch, "admins" to adminPubkeys, "members" to members)

/** The group named by the first positional, synced; fails unless this account is an admin of it. */
internal fun Context.adminGroup(pos: List<String>): String {
    val gid = resolveGroupId(pos.need(0, "group"))
    // Membership is checked first, which is what lets the groupView lookup below assume a view
    // exists.
    if (!marmot.isMember(gid)) fail("not a member of $gid")
    // Admin rights come from the group view's adminPubkeys.
    if (signer.pubKey !in marmot.groupView(gid)!!.adminPubkeys) fail("only admins may change group $gid")
    return gid
}

object GroupCreateCommand {
    suspend fun run(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // --member may repeat, and each value is resolved to hex before the group is created.
        val members = args.flags("--member")
        return groupCommand(dataDir, args) { ctx, pos -> ctx.marmot.create(pos.need(0, "name"), members.map { ctx.requireUserHex(it) }).view() }
    }
}

object GroupReadCommands {
    suspend fun list(dataDir: DataDir): Int = groupCommand(dataDir, emptyArray()) { ctx, _ -> ctx.marmot.groups().map { it.view() } }

    private suspend fun member(dataDir: DataDir, rest: Array<String>, pick: (GroupState) -> Any?) =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.resolveGroupId(pos.need(0, "group"))
            // Fails both when the view is missing and when this account is not a member.
            pick(ctx.marmot.groupView(gid)?.takeIf { ctx.marmot.isMember(gid) } ?: fail("not a member of $gid"))
        }

    suspend fun show(dataDir: DataDir, rest: Array<String>): Int = member(dataDir, rest) { it.view() }

    suspend fun members(dataDir: DataDir, rest: Array<String>): Int = member(dataDir, rest) { it.members }

    suspend fun admins(dataDir: DataDir, rest: Array<String>): Int = member(dataDir, rest) { it.adminPubkeys }
}

object GroupAddMemberCommand {
    suspend fun run(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.adminGroup(pos)
            val user = ctx.requireUserHex(pos.need(1, "user"))
            // Any exception from add becomes a plain failure with its message.
            runCatching { ctx.marmot.add(gid, user) }.getOrElse { fail(it.message ?: "add failed") }.view()
        }
}

object GroupMetadataCommands {
    suspend fun rename(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos -> ctx.marmot.commit(ctx.adminGroup(pos), "rename", name = pos.need(1, "name")).view() }

    suspend fun promote(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.adminGroup(pos)
            val user = ctx.requireUserHex(pos.need(1, "user"))
            // Only existing members can be promoted.
            if (!ctx.marmot.memberPubkeys(gid).any { it.pubkey == user }) fail("$user is not a member of $gid")
            // The new admin list is the old one plus the user, deduplicated so promoting an admin
            // again adds no duplicate.
            ctx.marmot.commit(gid, "promote", admins = (ctx.marmot.groupView(gid)!!.adminPubkeys + user).distinct()).view()
        }
}

object GroupMembershipCommands {
    suspend fun disband(dataDir: DataDir, rest: Array<String>): Int =
        groupCommand(dataDir, rest) { ctx, pos ->
            val gid = ctx.adminGroup(pos)
            // The commit's returned state is not printed, only the group id and a disbanded flag.
            ctx.marmot.commit(gid, "disband")
            mapOf("group_id" to gid, "disbanded" to true)
        }
}
