/*
 * Exposes the Blossom mirror operation as a suspend function from an argument array to an Int,
 * bound to one DataDir.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

/**
 * Delegates to [BlossomCommands.mirror].
 */
class BlossomMirrorCommand(
    private val dataDir: DataDir,
) : suspend (Array<String>) -> Int {
    /**
     * The array is passed on unchanged, and the callee's Int is returned as is.
     */
    override suspend fun invoke(rest: Array<String>): Int = BlossomCommands.mirror(dataDir, rest)
}
