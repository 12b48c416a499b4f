package com.bririria.amethyst.cli

/** Bad usage: exit code 2. */
class UsageException(message: String) : RuntimeException(message)

/** A command that could not be done (network, not found, timeout): exit code 1. */
class CliException(message: String) : RuntimeException(message)

/**
 * Always throws. [amy] turns it into exit code 2 and prints the usage text.
 */
fun usage(message: String): Nothing = throw UsageException(message)

/**
 * Always throws. [amy] prints only the message and returns exit code 1.
 */
fun fail(message: String): Nothing = throw CliException(message)
