/*
 * Reads a process's error stream until it ends and decodes the bytes as UTF-8 text.
 */
package com.bririria.amethyst.cli.commands

internal class BuzzWorkflowCommandsExecErr(
    private val proc: Process,
) {
    suspend operator fun invoke(): String = proc.errorStream.readBytes().decodeToString()
}
