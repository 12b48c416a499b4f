package com.bririria.amethyst.cli

import com.bririria.amethyst.cli.commands.FilterCommand
import com.bririria.amethyst.cli.commands.InitCommand
import com.bririria.amethyst.cli.commands.UnwrapDispatch
import com.bririria.amethyst.cli.commands.WrapDispatch
import com.bririria.amethyst.cli.commands.compactCommand
import com.bririria.amethyst.cli.commands.reindexFtsCommand
import com.bririria.amethyst.cli.commands.scrubCommand
import com.bririria.amethyst.cli.commands.sweepExpiredCommand
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

const val USAGE = """usage: amy [--data-dir DIR] <command> [<sub>] [args…]
commands: init, filter, store compact|reindex-fts|scrub|sweep-expired, gift wrap|unwrap"""

fun main(argv: Array<String>) {
    exitProcess(amy(argv))
}

/** Runs one command line and returns its exit code: 0 done, 1 failed, 2 bad usage. */
fun amy(argv: Array<String>): Int {
    var rest = argv.toList()
    var dataDir = DataDir.default()
    while (rest.firstOrNull()?.startsWith("--data-dir") == true) {
        val t = rest.first()
        if (t.startsWith("--data-dir=")) {
            dataDir = DataDir(File(t.substringAfter('=')))
            rest = rest.drop(1)
        } else {
            dataDir = DataDir(File(rest.getOrNull(1) ?: return usageError("--data-dir needs a value")))
            rest = rest.drop(2)
        }
    }
    val cmd = rest.firstOrNull() ?: return usageError("missing command")
    val args = rest.drop(1).toTypedArray()
    return try {
        runBlocking { route(dataDir, cmd, args) }
    } catch (e: UsageException) {
        usageError(e.message ?: "bad usage")
    } catch (e: Exception) {
        System.err.println("amy: ${e.message ?: e.javaClass.simpleName}")
        1
    }
}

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
    val name = args.firstOrNull()?.takeIf { it in table } ?: default ?: usage("$group needs one of: ${table.keys.joinToString("|")}")
    val rest = if (args.firstOrNull() == name) args.drop(1).toTypedArray() else args
    return table.getValue(name)(rest)
}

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
        else -> usage("unknown command: $cmd")
    }
