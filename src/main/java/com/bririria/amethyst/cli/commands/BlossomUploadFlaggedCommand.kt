package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Same as [BlossomUploadCommand], but delegates to [BlossomCommands.upload]
 * with `chaos = true`.
 */
class BlossomUploadFlaggedCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * This differs from BlossomUploadCommand only in chaos = true; the arguments are passed
     * through unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = BlossomCommands.upload(dataDir, rest, chaos = true)
}
