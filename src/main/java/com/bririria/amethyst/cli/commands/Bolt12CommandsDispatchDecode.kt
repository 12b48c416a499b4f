/*
 * Forwards the argument array unchanged to Bolt12Commands.decode and returns its Int result;
 * unlike its sibling dispatchers it takes no data directory.
 */
package com.bririria.amethyst.cli.commands

internal suspend fun dispatchDecode(rest: Array<String>): Int = Bolt12Commands.decode(rest)
