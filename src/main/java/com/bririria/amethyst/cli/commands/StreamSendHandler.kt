/*
 * Wraps StreamCommands.send as a suspend handler bound to one DataDir, passing remaining arguments
 * through.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.DataDir

internal fun streamSendHandler(dataDir: DataDir): suspend (Array<String>) -> Int = { rest -> StreamCommands.send(dataDir, rest) }
