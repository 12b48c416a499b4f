/*
 * Reads a process's standard output until it ends and decodes the bytes as UTF-8 text.
 */
package com.bririria.amethyst.cli.commands

internal class BuzzWorkflowCommandsExecOut(
    private val proc: Process,
) {
    suspend operator fun invoke(): String = proc.inputStream.readBytes().decodeToString()
}
