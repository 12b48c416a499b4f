/*
 * Each await command reads --timeout (seconds, default 30), its own flags and positionals, then
 * opens a Context. It then loops: syncAll, then the command's lookup, stopping at the first
 * non-null map, which is printed as JSON with code 0. A lookup returns null while its condition
 * does not hold. Passing the deadline raises fail, giving exit 1.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import kotlinx.coroutines.delay

/** `amy await …`: polls the relays until a condition holds (prints its payload) or `--timeout` seconds pass (exit 1). */
object AwaitCommands {
    /** With [group], the first positional is a group, resolved once (from what is held, else after a sync) so that a rename meanwhile does not lose it. */
    private suspend fun await(dataDir: DataDir, rest: Array<String>, flags: (Args) -> Unit = {}, group: Boolean = true, lookup: suspend (Context, List<String>) -> Map<String, Any?>?): Int {
        val args = Args(rest)
        val timeout = args.long("--timeout") ?: 30
        // Runs before positionals(), so the tokens of the command's own flags are marked used.
        // That keeps them out of the positionals and lets rejectUnknown pass them.
        flags(args)
        val given = args.positionals()
        args.rejectUnknown()
        return Context.use(dataDir) { ctx ->
            val deadline = System.currentTimeMillis() + timeout * 1000
            // The group is resolved from the groups already held, and after one sync if that
            // fails; a second failure propagates as a usage error. The full id then replaces the
            // first positional. The lookups' own resolveGroupId calls therefore match it exactly
            // even if the group is renamed while waiting.
            val pos = if (group) given.need(0, "group").let { g -> listOf(runCatching { ctx.resolveGroupId(g) }.getOrElse { ctx.marmot.syncAll(); ctx.resolveGroupId(g) }) } + given.drop(1) else given
            var found: Map<String, Any?>? = null
            // The lookup runs at least once, even with --timeout 0. The deadline is checked only
            // after a miss, so the total wait can exceed the timeout by one sync and lookup.
            while (found == null) {
                ctx.marmot.syncAll()
                found = lookup(ctx, pos)
                if (found == null) {
                    if (System.currentTimeMillis() >= deadline) fail("timed out after ${timeout}s")
                    delay(1000)
                }
            }
            Output.emit(found)
            0
        }
    }

    suspend fun awaitAdmin(dataDir: DataDir, rest: Array<String>): Int = await(dataDir, rest) { ctx, pos -> awaitAdminLookup(ctx, arrayOf(pos.need(0, "group"), pos.need(1, "user"))) }

    suspend fun awaitMember(dataDir: DataDir, rest: Array<String>): Int = await(dataDir, rest) { ctx, pos -> awaitMemberLookup(ctx, arrayOf(pos.need(0, "group"), pos.need(1, "user"))) }

    suspend fun awaitGroup(dataDir: DataDir, rest: Array<String>): Int =
        await(dataDir, rest, group = false) { ctx, pos ->
            ctx.marmot.groups().firstOrNull { g -> pos.isEmpty() || g.groupId == pos[0] || g.groupId.startsWith(pos[0]) || g.name == pos[0] }?.view()
        }

    suspend fun awaitKeyPackage(dataDir: DataDir, rest: Array<String>): Int =
        await(dataDir, rest, group = false) { ctx, pos ->
            val user = ctx.requireUserHex(pos.need(0, "user"))
            ctx.marmot.keyPackage(user)?.let { mapOf("pubkey" to user, "event_id" to it.id) }
        }

    suspend fun awaitEpoch(dataDir: DataDir, rest: Array<String>): Int =
        await(dataDir, rest) { ctx, pos ->
            val gid = ctx.resolveGroupId(pos.need(0, "group"))
            val n = pos.need(1, "epoch").toLongOrNull() ?: usage("epoch must be a number")
            // Requires membership and an epoch at least the one asked for. Waiting for 3 succeeds
            // at epoch 3 or 4, and fails while the epoch is 2.
            ctx.marmot.groupEpoch(gid)?.takeIf { ctx.marmot.isMember(gid) && it >= n }?.let { mapOf("group_id" to gid, "epoch" to it) }
        }

    suspend fun awaitRename(dataDir: DataDir, rest: Array<String>): Int =
        await(dataDir, rest) { ctx, pos ->
            val gid = ctx.resolveGroupId(pos.need(0, "group"))
            // The name must match exactly, including case, and this account must be a member.
            ctx.marmot.groupView(gid)?.takeIf { it.name == pos.need(1, "name") && ctx.marmot.isMember(gid) }?.let { mapOf("group_id" to gid, "name" to it.name, "epoch" to it.epoch) }
        }

    suspend fun awaitMessage(dataDir: DataDir, rest: Array<String>): Int {
        var from: String? = null
        // --from is captured into a local through the flags callback, before any lookup reads it.
        // Without it, messages from any author count.
        return await(dataDir, rest, { from = it.flag("--from") }) { ctx, pos ->
            val gid = ctx.resolveGroupId(pos.need(0, "group"))
            val author = from?.let { ctx.requireUserHex(it) }
            // Takes the last matching message in the list's order. A message already present
            // before the command started satisfies it on the first pass.
            ctx.marmot.messages(gid).lastOrNull { author == null || it.pubKey == author }?.let {
                mapOf("group_id" to gid, "id" to it.id, "pubkey" to it.pubKey, "kind" to it.kind, "created_at" to it.createdAt, "content" to it.content)
            }
        }
    }
}
