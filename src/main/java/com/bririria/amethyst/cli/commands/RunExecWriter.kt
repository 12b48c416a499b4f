package com.bririria.amethyst.cli.commands

/**
 * Writes [input] to the stdin of [proc] and closes it.
 * Write failures are ignored.
 */
internal class RunExecWriter(private val proc: Process, private val input: String) {
    fun write() {
        // Closing the stream signals end of input to the process; an early-exiting process makes
        // the write fail, which is dropped.
        runCatching { proc.outputStream.use { it.write(input.encodeToByteArray()) } }
    }
}
