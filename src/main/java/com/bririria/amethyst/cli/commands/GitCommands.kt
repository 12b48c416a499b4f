/*
 * Implements the NIP-34 git commands by shelling out to git and publishing or fetching events.
 * `git` and raw `GitExec` calls run git in a directory, and `command` opens the context, prints a
 * block's result and returns its exit code. Repositories are found by naddr through `findRepo`,
 * which returns the newest announcement and state. Browsing works on a bare clone cached under the
 * data dir and refreshed on every call. `git init` stores the repository id in git config as
 * nostr.repo, and `announce` and `state` later read it for the d tag.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import com.bririria.quartz.utils.TimeUtils
import java.io.File

/** Runs git in [dir]; its stdout, or exit 1 with git's message. */
internal suspend fun git(dir: String, vararg args: String): String {
    val r = GitExec(dir, arrayOf(*args))()
    // Prefers git's stderr for the message, falling back to stdout when stderr is blank.
    if (r.exitCode != 0) fail("git ${args.first()}: ${r.stderr.trim().ifEmpty { r.stdout.trim() }}")
    return r.stdout
}

/** Signs and publishes; returns the id (and naddr, for addressable events) for the command to print. */
internal suspend fun Context.publishPrinted(template: EventTemplate<*>): Map<String, Any?> {
    val ev = signAndPublish(template)
    // An naddr is added only for addressable kinds, built from kind, author and d tag.
    return mapOf("id" to ev.id, "kind" to ev.kind) + (if (ev.isAddressable()) mapOf("naddr" to Nip19.naddr(ev.kind, ev.pubKey, ev.dTag())) else emptyMap())
}

/** The repository id recorded by `git init` in [dir]'s config, else the folder name. */
private suspend fun repoId(dir: String) = GitExec(dir, arrayOf("config", "nostr.repo"))().stdout.trim().ifEmpty { File(dir).absoluteFile.normalize().name }

/** The newest announcement (and state, if any) named by an naddr. */
internal suspend fun Context.findRepo(naddr: String): Pair<GitRepositoryEvent, Event?> {
    // Anything that does not decode to an naddr is a usage error.
    val a = RawEventSupport.decode(naddr) as? Nip19.NAddr ?: usage("not an naddr: $naddr")
    // One fetch covers both the announcement kind and the state kind for that author and d tag.
    val found = fetch(Filter(kinds = listOf(GitRepositoryEvent.KIND, GitRepositoryEvent.STATE_KIND), authors = listOf(a.author), tags = mapOf("d" to listOf(a.dTag))))
    // Typed announcements are picked out of the mixed results. Without one, the command fails.
    val repo = found.filterIsInstance<GitRepositoryEvent>().maxByOrNull { it.createdAt } ?: fail("no repository announcement for $naddr")
    // The state is optional, and the newest by created_at wins.
    return repo to found.filter { it.kind == GitRepositoryEvent.STATE_KIND }.maxByOrNull { it.createdAt }
}

/**
 * Printable summary of an announcement, including its naddr and clone URLs.
 */
private fun GitRepositoryEvent.view() =
    mapOf("naddr" to Nip19.naddr(kind, pubKey, dTag()), "id" to dTag(), "name" to name(), "description" to description(), "author" to pubKey, "clone" to clone(), "created_at" to createdAt)

object GitInitCommand {
    suspend fun init(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val name = args.flag("--name")
        // The directory defaults to ".", and it is created if missing.
        val dir = args.positionals().getOrElse(0) { "." }
        args.rejectUnknown()
        File(dir).mkdirs()
        // Inside another repository's work tree, DIR still gets its own.
        val top = GitExec(dir, arrayOf("rev-parse", "--show-toplevel"))().stdout.trim()
        // Canonical paths are compared so that "." and an absolute path to the same top folder
        // count as equal. Only a directory that is already a repository root skips `git init`.
        if (top.isEmpty() || File(top).canonicalPath != File(dir).canonicalPath) git(dir, "init")
        val id = name ?: File(dir).absoluteFile.normalize().name
        // The repository id is saved in local git config, where `announce` and `state` read it
        // back as the d tag; without it they fall back to the folder name.
        git(dir, "config", "nostr.repo", id)
        com.bririria.amethyst.cli.Output.emit(mapOf("dir" to dir, "id" to id))
        return 0
    }
}

object GitCommands {
    /** The `git` route table. */
    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int {
        // Maps each `git` subcommand to its handler. Some entries are lambdas, others call objects
        // taking the remaining arguments.
        val table: Map<String, suspend (Array<String>) -> Int> =
            mapOf(
                "init" to { a -> gitCommandsDispatchInit(dataDir, a) },
                "announce" to { a -> gitCommandsDispatchAnnounce(dataDir, a) },
                "list" to GitCommandsListCall(dataDir),
                "show" to GitCommandsShowCall(dataDir),
                "state" to GitCommandsStateCall(dataDir),
                "browse" to GitBrowseCall(dataDir),
                "cat" to GitBrowseCatCall(dataDir),
                "label" to { a -> gitCommandsDispatchLabel(dataDir, a) },
                "apply" to { a -> gitCommandsDispatchApply(dataDir, a) },
                "open" to { a -> gitCommandsDispatchOpen(dataDir, a) },
                "applied" to { a -> gitCommandsDispatchApplied(dataDir, a) },
                "merged" to { a -> gitCommandsDispatchMerged(dataDir, a) },
                "resolved" to { a -> gitCommandsDispatchResolved(dataDir, a) },
                "close" to { a -> gitCommandsDispatchClose(dataDir, a) },
                "draft" to { a -> gitCommandsDispatchDraft(dataDir, a) },
                "grasp" to GitGraspDispatchCall(dataDir),
            )
        // An unknown or missing subcommand prints every valid name.
        val handler = table[rest.firstOrNull()] ?: usage("git needs one of: ${table.keys.joinToString("|")}")
        // The subcommand name is dropped, so handlers see only their own arguments.
        return handler(rest.drop(1).toTypedArray())
    }

    suspend fun announce(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val description = args.flag("--description") ?: ""
        // --clone and --web may repeat; each occurrence adds a URL.
        val clone = args.flags("--clone")
        val web = args.flags("--web")
        return command(dataDir, args) { ctx, pos ->
            val dir = pos.getOrElse(0) { "." }
            // Lists root commits (no parents) and takes the last non-blank line. A repository with
            // no commits yields null, as GitExec does not fail on git's error.
            val earliest = GitExec(dir, arrayOf("rev-list", "--max-parents=0", "HEAD"))().stdout.lines().lastOrNull { it.isNotBlank() }
            // The announcement lists the data dir's relays and this account as maintainer.
            ctx.publishPrinted(GitRepositoryEvent.build(repoId(dir), description, clone, web, dataDir.relays().map { it.url }, earliest, listOf(ctx.signer.pubKey)))
        }
    }

    suspend fun list(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val author = args.flag("--author")
        return command(dataDir, args) { ctx, _ ->
            ctx.fetch(Filter(kinds = listOf(GitRepositoryEvent.KIND), authors = author?.let { listOf(ctx.requireUserHex(it)) }))
                .filter(GitCommandsListFilter).sortedWith(GitCommandsNewestFirst<GitRepositoryEvent>()).map { (it as GitRepositoryEvent).view() }
        }
    }

    suspend fun show(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val (repo, state) = ctx.findRepo(pos.need(0, "naddr"))
            // Only HEAD and refs/ tags with a value become state entries. If a ref appears twice,
            // the later tag wins.
            repo.view() + ("state" to state?.tags?.filter { it.size > 1 && (it[0] == "HEAD" || it[0].startsWith("refs/")) }?.associate { it[0] to it[1] })
        }

    /** Kind 30618 from `git show-ref` and HEAD. */
    suspend fun state(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val dir = pos.getOrElse(0) { "." }
            // `show-ref` prints "<sha> <ref>" per line, so each split gives the sha at 0 and the
            // ref name at 1.
            val refs = git(dir, "show-ref", "--heads", "--tags").lines().filter { it.isNotBlank() }.map { it.split(' ') }
            // A detached HEAD makes symbolic-ref fail with no stdout, and then no HEAD tag is
            // written.
            val head = GitExec(dir, arrayOf("symbolic-ref", "HEAD"))().stdout.trim()
            val id = repoId(dir)
            ctx.publishPrinted(eventTemplate<Event>(GitRepositoryEvent.STATE_KIND, "", TimeUtils.now()) {
                add(arrayOf("d", id))
                // Each ref becomes a tag of ref name and sha, e.g. ["refs/heads/main", "<sha>"].
                refs.forEach { add(arrayOf(it[1], it[0])) }
                if (head.isNotEmpty()) add(arrayOf("HEAD", "ref: $head"))
            }) + ("refs" to refs.associate { it[1] to it[0] })
        }
}

object GitBrowseCommands {
    /** A bare clone of the announced repository in the data dir, fetched anew on each use. */
    private suspend fun cache(ctx: Context, naddr: String): String {
        val (repo, _) = ctx.findRepo(naddr)
        val url = repo.clone().firstOrNull() ?: fail("the announcement has no clone URL")
        // One cache folder per author and repository id, so two authors' repos with the same id do
        // not collide.
        val dir = ctx.dataDir.file("git-cache/${repo.pubKey}-${repo.dTag()}")
        // An existing cache is force-updated from the first clone URL, with stale branches pruned;
        // otherwise it is bare-cloned fresh.
        if (dir.exists()) git(dir.path, "fetch", "--prune", url, "+refs/heads/*:refs/heads/*") else git(".", "clone", "--bare", url, dir.path)
        return dir.path
    }

    suspend fun browse(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val dir = cache(ctx, pos.need(0, "naddr"))
            // An empty or slash-padded path becomes "HEAD:", the root tree, or "HEAD:sub/dir".
            git(dir, "ls-tree", "HEAD:${pos.getOrElse(1) { "" }.trim('/')}").lines().filter { it.isNotBlank() }.map { line ->
                val (meta, name) = line.split('\t', limit = 2)
                // ls-tree lines are "<mode> <type> <sha>\t<name>". The type (blob, tree, commit)
                // is the second space-separated field.
                mapOf("name" to name, "type" to meta.split(' ')[1])
            }
        }

    suspend fun cat(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val path = pos.need(1, "path").trim('/')
            // The file content is read from HEAD of the refreshed cache, so it reflects the remote
            // default branch.
            mapOf("path" to path, "content" to git(cache(ctx, pos.need(0, "naddr")), "show", "HEAD:$path"))
        }
}

object GitLabelCommand {
    /** A NIP-32 label (kind 1985) on an event or an addressable event. */
    suspend fun label(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        // The namespace defaults to "ugc", and the same value goes in both the L tag and the l
        // tag.
        val ns = args.flag("--namespace") ?: "ugc"
        return command(dataDir, args) { ctx, pos ->
            val target = pos.need(0, "event-id|naddr")
            // An naddr target gets an "a" tag "kind:author:dTag". Anything that does not decode as
            // an naddr is used as an event id in an "e" tag.
            val ref = (runCatching { Nip19.decode(target) }.getOrNull() as? Nip19.NAddr)?.let { arrayOf("a", "${it.kind}:${it.author}:${it.dTag}") } ?: arrayOf("e", target)
            ctx.publishPrinted(eventTemplate<Event>(1985, "", TimeUtils.now()) {
                add(arrayOf("L", ns))
                add(arrayOf("l", pos.need(1, "label"), ns))
                add(ref)
            })
        }
    }
}

object GitApplyCommand {
    /** Fetches a kind-1617 patch and `git am`s it; a failed apply is aborted and reported. */
    suspend fun apply(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val id = pos.need(0, "patch-event-id")
            val dir = pos.getOrElse(1) { "." }
            // Only a kind-1617 event with that id is accepted.
            val patch = ctx.fetch(Filter(ids = listOf(id))).firstOrNull { it.kind == 1617 } ?: fail("no patch event $id")
            // The patch content goes to a temp file, because `git am` reads from a file path.
            val file = File.createTempFile("amy", ".patch").apply { writeText(patch.content) }
            val r = GitExec(dir, arrayOf("am", file.path))()
            // The temp file is removed before the result is checked, so it is deleted on failure
            // too.
            file.delete()
            if (r.exitCode != 0) {
                // Aborting clears git's in-progress am state before the failure is reported.
                GitExec(dir, arrayOf("am", "--abort"))()
                fail("git am failed: ${(r.stdout + r.stderr).trim()}")
            }
            mapOf("applied" to id, "head" to git(dir, "rev-parse", "HEAD").trim())
        }
}

object GitStatusCommands {
    /** A status event (1630 open, 1631 applied, 1632 closed, 1633 draft) pointing at the patch or issue and its repository. */
    private suspend fun status(dataDir: DataDir, rest: Array<String>, kind: Int): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val id = pos.need(0, "event-id")
            // The target may be of any kind, but it must be found on the relays.
            val target = ctx.fetch(Filter(ids = listOf(id))).firstOrNull() ?: fail("no event $id")
            // The optional second positional becomes the status message content.
            ctx.publishPrinted(eventTemplate<Event>(kind, pos.getOrElse(1) { "" }, TimeUtils.now()) {
                // The status refers to the target as root. Its author is tagged, and each
                // repository "a" tag is copied over, so the status points at the same repository.
                add(arrayOf("e", id, "", "root"))
                add(arrayOf("p", target.pubKey))
                target.tagValues("a").forEach { add(arrayOf("a", it)) }
            })
        }

    suspend fun open(dataDir: DataDir, rest: Array<String>) = status(dataDir, rest, 1630)

    suspend fun applied(dataDir: DataDir, rest: Array<String>) = status(dataDir, rest, 1631)

    suspend fun close(dataDir: DataDir, rest: Array<String>) = status(dataDir, rest, 1632)

    suspend fun draft(dataDir: DataDir, rest: Array<String>) = status(dataDir, rest, 1633)
}

object GitGraspCommands {
    const val KIND = 10317

    /**
     * "set" goes to set; otherwise everything goes to list, with a leading "list" word removed if
     * present.
     */
    suspend fun dispatch(dataDir: DataDir, rest: Array<String>): Int =
        if (rest.firstOrNull() == "set") GitGraspSetCall(dataDir)(rest.drop(1).toTypedArray()) else GitGraspListCall(dataDir)(if (rest.firstOrNull() == "list") rest.drop(1).toTypedArray() else rest)

    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val user = pos.getOrNull(0)?.let { ctx.requireUserHex(it) } ?: ctx.signer.pubKey
            // Reads the g tags of the user's newest kind-10317 event, defaulting to this account.
            // With no event, the list is empty.
            ctx.fetch(Filter(kinds = listOf(KIND), authors = listOf(user))).maxByOrNull { it.createdAt }?.tagValues("g") ?: emptyList<String>()
        }

    suspend fun set(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            if (pos.isEmpty()) usage("grasp set needs at least one server URL")
            // Every positional becomes one g tag, in order, and the list echoes the servers given.
            ctx.publishPrinted(eventTemplate<Event>(KIND, "", TimeUtils.now()) { pos.forEach { add(arrayOf("g", it)) } }) + ("servers" to pos)
        }
}
