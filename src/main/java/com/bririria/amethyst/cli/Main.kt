/*
 * Turns a command line into an exit code. amy strips leading --data-dir options, then hands the
 * command name and the remaining tokens to route. route maps each command, and for most of them a
 * subcommand chosen by sub, to a handler that takes the leftover tokens and returns a code.
 * Handlers report problems by throwing through usage() or fail(). amy turns a UsageException into
 * code 2 with the usage text on stderr, and any other exception into code 1 with its message. main
 * passes that code to the JVM exit.
 */
package com.bririria.amethyst.cli

import com.bririria.amethyst.cli.commands.*
import com.bririria.amethyst.cli.commands.cashu.*
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Printed after every usage error. It is plain text, not built from route's tables, so it lists
 * only what is written here.
 */
const val USAGE = """usage: amy [--data-dir DIR] <command> [<sub>] [args…]
commands: init, filter, store compact|reindex-fts|scrub|sweep-expired, gift wrap|unwrap,
  group create|list|show|members|admins|add|rename|promote|disband,
  await admin|epoch|group|key-package|member|message|rename,
  buzz join|post|read|console|dm|personas|attest, buzz job request|list|show|cancel,
  buzz agent doctor|serve|up, buzz workflow list|show|run|trigger|approve|deny,
  buzz stream start|send|finish|watch, blossom upload|download|list|delete|mirror|check|report,
  relay-group create|join|leave|list|browse|info|invite|put-user|remove-user,
  git init|announce|list|show|state|browse|cat|label|apply|open|applied|merged|resolved|close|draft|grasp,
  podcast metadata|publish|list, podcast20 metadata|episode|trailer|list,
  cashu mint-recommend [show]|add|remove, cashu receive ln|complete|resume|token|nutzap-sweep,
  debit info|budget|pay, offer info|discover|request|pay, bolt12 decode|verify|offer [get|set]|intent|zap,
  concord create|list|import|invite|revoke|channels|read|send"""

/**
 * Exits with amy's code so that scripts see 0, 1 or 2 rather than the JVM's default.
 */
fun main(argv: Array<String>) {
    exitProcess(amy(argv))
}

/** Runs one command line and returns its exit code: 0 done, 1 failed, 2 bad usage. */
fun amy(argv: Array<String>): Int {
    // Only leading options are read here. A --data-dir placed after the command name stays in the
    // handler's tokens, and that handler's Args would have to deal with it.
    var rest = argv.toList()
    var dataDir = DataDir.default()
    // Repeated options are all consumed and the last one wins. For example, `--data-dir a
    // --data-dir=b group list` ends with DataDir(b) and rest = [group, list].
    while (rest.firstOrNull()?.startsWith("--data-dir") == true) {
        val t = rest.first()
        if (t.startsWith("--data-dir=")) {
            dataDir = DataDir(File(t.substringAfter('=')))
            rest = rest.drop(1)
        } else {
            // The next token is taken as the folder whatever it looks like. This code sits outside
            // the try, so a missing value returns 2 directly instead of throwing.
            dataDir = DataDir(File(rest.getOrNull(1) ?: return usageError("--data-dir needs a value")))
            rest = rest.drop(2)
        }
    }
    // Options with no command after them give a usage error with code 2.
    val cmd = rest.firstOrNull() ?: return usageError("missing command")
    val args = rest.drop(1).toTypedArray()
    // runBlocking waits for the suspending handler, including any network work, before a code is
    // returned.
    return try {
        runBlocking { route(dataDir, cmd, args) }
    } catch (e: UsageException) {
        usageError(e.message ?: "bad usage")
    } catch (e: Exception) {
        System.err.println("amy: ${e.message ?: e.javaClass.simpleName}")
        1
    }
}

/**
 * Prints the message, then the full usage text, to stderr and returns 2.
 */
private fun usageError(message: String): Int {
    System.err.println("amy: $message\n$USAGE")
    return 2
}

/** Splits off the subcommand and runs its handler; an unknown name is a usage error. */
private suspend fun sub(
    group: String,
    args: Array<String>,
    default: String? = null,
    table: Map<String, suspend (Array<String>) -> Int>,
): Int {
    // Takes the first token when it names a table entry. Otherwise it falls back to default and
    // leaves the tokens untouched, and with no default it raises a usage error listing the keys.
    // Example: `cashu mint-recommend --x` picks "show" and passes [--x]. `cashu mint-recommend add
    // y` picks "add" and passes [y].
    val name = args.firstOrNull()?.takeIf { it in table } ?: default ?: usage("$group needs one of: ${table.keys.joinToString("|")}")
    // The first token is dropped only when it was the subcommand itself. When the default was
    // chosen, that token belongs to the handler.
    val rest = if (args.firstOrNull() == name) args.drop(1).toTypedArray() else args
    // getValue holds because name is either a table key or default, so any default passed in must
    // also name an entry.
    return table.getValue(name)(rest)
}

/**
 * Each branch builds its table only when its command is picked. Inside a table, entries written as
 * `name to handler(d)` evaluate that expression for every entry while the map is built. Entries
 * written as `{ a -> … }` run nothing until they are chosen. "git" and "debit" do their own
 * subcommand dispatch. "filter" and bolt12 "decode" get no DataDir. For blossom upload, --chaos is
 * removed from the tokens and selects the flagged handler.
 */
private suspend fun route(
    d: DataDir,
    cmd: String,
    args: Array<String>,
): Int =
    when (cmd) {
        "init" -> InitCommand.run(d, args)
        "filter" -> FilterCommand.run(args)
        "store" ->
            sub(
                "store",
                args,
                table =
                    mapOf(
                        "compact" to compactCommand(d),
                        "reindex-fts" to reindexFtsCommand(d),
                        "scrub" to scrubCommand(d),
                        "sweep-expired" to sweepExpiredCommand(d),
                    ),
            )
        "gift" -> sub("gift", args, table = mapOf("wrap" to WrapDispatch(d), "unwrap" to UnwrapDispatch(d)))
        "group" ->
            sub(
                "group",
                args,
                table =
                    mapOf(
                        "create" to { a -> groupCommandsDispatchCreate(d, a) },
                        "list" to { a -> groupCommandsDispatchList(d, a) },
                        "show" to { a -> groupCommandsDispatchShow(d, a) },
                        "members" to { a -> groupCommandsDispatchMembers(d, a) },
                        "admins" to { a -> groupCommandsDispatchAdmins(d, a) },
                        "add" to { a -> groupCommandsDispatchAdd(d, a) },
                        "rename" to { a -> groupCommandsDispatchRename(d, a) },
                        "promote" to { a -> groupCommandsDispatchPromote(d, a) },
                        "disband" to { a -> groupCommandsDispatchDisband(d, a) },
                    ),
            )
        "await" ->
            sub(
                "await",
                args,
                table =
                    mapOf(
                        "admin" to { a -> awaitAdminCommand(d, a) },
                        "epoch" to AwaitEpochCommand(d),
                        "group" to { a -> awaitGroupCommand(d, a) },
                        "key-package" to { a -> awaitKeyPackageCommand(d, a) },
                        "member" to { a -> awaitMemberCommand(d, a) },
                        "message" to { a -> awaitMessageCommand(d, a) },
                        "rename" to { a -> awaitRenameCommand(d, a) },
                    ),
            )
        "buzz" ->
            sub(
                "buzz",
                args,
                table =
                    mapOf(
                        "join" to JoinCommand(d),
                        "post" to PostCommand(d),
                        "read" to ReadCommand(d),
                        "console" to ConsoleCommand(d),
                        "dm" to DmCommand(d),
                        "personas" to PersonasCommand(d),
                        "attest" to AttestCommand(d),
                        "agent" to BuzzAgentDispatchCommand(d),
                        "job" to BuzzJobDispatchCommand(d),
                        "workflow" to BuzzWorkflowDispatchCommand(d),
                        "stream" to { a ->
                            sub(
                                "buzz stream",
                                a,
                                table = mapOf("start" to streamStartHandler(d), "send" to streamSendHandler(d), "finish" to streamFinishHandler(d), "watch" to streamWatchHandler(d)),
                            )
                        },
                    ),
            )
        "blossom" ->
            sub(
                "blossom",
                args,
                table =
                    mapOf(
                        "upload" to { a -> if ("--chaos" in a) BlossomUploadFlaggedCommand(d)(a.filter { it != "--chaos" }.toTypedArray()) else BlossomUploadCommand(d)(a) },
                        "download" to BlossomDownloadCommand(d),
                        "list" to BlossomListCommand(d),
                        "delete" to BlossomDeleteCommand(d),
                        "mirror" to BlossomMirrorCommand(d),
                        "check" to BlossomCheckCommand(d),
                        "report" to BlossomReportCommand(d),
                    ),
            )
        "relay-group" ->
            sub(
                "relay-group",
                args,
                table =
                    mapOf(
                        "create" to CreateRelayGroupCommand(d),
                        "join" to JoinRelayGroupCommand(d),
                        "leave" to LeaveRelayGroupCommand(d),
                        "list" to ListRelayGroupCommand(d),
                        "browse" to BrowseRelayGroupCommand(d),
                        "info" to InfoRelayGroupCommand(d),
                        "invite" to InviteRelayGroupCommand(d),
                        "put-user" to PutUserRelayGroupCommand(d),
                        "remove-user" to RemoveUserRelayGroupCommand(d),
                    ),
            )
        "git" -> GitCommands.dispatch(d, args)
        "podcast" -> sub("podcast", args, table = mapOf("metadata" to PodcastCommandsDispatchMetadata(d), "publish" to PodcastCommandsDispatchPublish(d), "list" to PodcastCommandsDispatchList(d)))
        "podcast20" ->
            sub(
                "podcast20",
                args,
                table =
                    mapOf(
                        "metadata" to { a -> Podcast20CommandsDispatchMetadata(d)(a) },
                        "episode" to { a -> Podcast20CommandsDispatchEpisode(d)(a) },
                        "trailer" to { a -> Podcast20CommandsDispatchTrailer(d)(a) },
                        "list" to { a -> Podcast20CommandsDispatchList(d)(a) },
                    ),
            )
        "cashu" ->
            sub(
                "cashu",
                args,
                table =
                    mapOf(
                        "mint-recommend" to { a -> sub("cashu mint-recommend", a, "show", mapOf("show" to cashuMintRecommend(d), "add" to cashuMintRecommendAdd(d), "remove" to cashuMintRecommendRemove(d))) },
                        "receive" to { a ->
                            sub(
                                "cashu receive",
                                a,
                                table = mapOf("ln" to cashuReceiveLn(d), "complete" to cashuReceiveComplete(d), "resume" to cashuReceiveResume(d), "token" to cashuReceiveToken(d), "nutzap-sweep" to cashuReceiveNutzapSweep(d)),
                            )
                        },
                    ),
            )
        "debit" -> DebitCommands.dispatch(d, args)
        "offer" ->
            sub(
                "offer",
                args,
                table =
                    mapOf(
                        "info" to { a -> OfferCommandsDispatchInfo()(a) },
                        "discover" to { a -> OfferCommandsDispatchDiscover(d)(a) },
                        "request" to { a -> OfferCommandsDispatchRequest(d)(a) },
                        "pay" to { a -> OfferCommandsDispatchPay(d)(a) },
                    ),
            )
        "bolt12" ->
            sub(
                "bolt12",
                args,
                table =
                    mapOf(
                        "decode" to { a -> dispatchDecode(a) },
                        "verify" to { a -> dispatchVerify(d, a) },
                        "offer" to { a -> dispatchOffer(d, a) },
                        "intent" to { a -> dispatchIntent(d, a) },
                        "zap" to { a -> dispatchZap(d, a) },
                    ),
            )
        "concord" ->
            sub(
                "concord",
                args,
                table =
                    mapOf(
                        "create" to { a -> ConcordCommands.create(d, a) },
                        "list" to { a -> dispatchListLambda(d, a) },
                        "import" to { a -> dispatchImportLambda(d, a) },
                        "invite" to { a -> dispatchInviteLambda(d, a) },
                        "revoke" to { a -> dispatchRevokeLambda(d, a) },
                        "channels" to { a -> dispatchChannelsLambda(d, a) },
                        "read" to { a -> dispatchReadLambda(d, a) },
                        "send" to { a -> dispatchSendLambda(d, a) },
                    ),
            )
        else -> usage("unknown command: $cmd")
    }
