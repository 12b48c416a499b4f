package com.bririria.amethyst.cli.commands

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Run `git -C <dir> <args>` and return exit + stdout + stderr.
 * Both streams are drained concurrently so the process cannot block on a full pipe.
 */
internal class GitExec(private val dir: String, private val gitArgs: Array<String>) {
    suspend operator fun invoke(): BuzzAgentCommands.ExecResult {
        val proc =
            ProcessBuilder(listOf("git", "-C", dir) + gitArgs)
                .start()

        return coroutineScope {
            // Both readers start before waitFor; reading one stream after the other could stall
            // git once the unread pipe fills.
            val out = async { proc.inputStream.readBytes().decodeToString() }
            val err = async { proc.errorStream.readBytes().decodeToString() }
            // exitValue below would throw if the process were still running.
            proc.waitFor()
            BuzzAgentCommands.ExecResult(proc.exitValue(), out.await(), err.await())
        }
    }
}
