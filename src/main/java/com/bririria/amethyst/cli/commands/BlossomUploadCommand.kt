/*
 * Exposes the Blossom upload operation as a suspend function from an argument array to an Int,
 * bound to one DataDir, with chaos fixed off.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [BlossomCommands.upload] with `chaos = false`.
 */
class BlossomUploadCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The chaos value is hard-coded here rather than read from the array, which is passed on
     * unchanged.
     */
    override suspend fun invoke(rest: Array<String>): Int = BlossomCommands.upload(dataDir, rest, chaos = false)
}
