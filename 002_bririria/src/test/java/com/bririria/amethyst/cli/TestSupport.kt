package com.bririria.amethyst.cli

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files

/** Runs amy in-process on [dir]; returns the exit code and the JSON documents it printed. */
fun amyIn(dir: File, vararg args: String): Pair<Int, List<JsonNode>> {
    val buf = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(buf, true))
    val rc = try { amy(arrayOf("--data-dir", dir.path, *args)) } finally { System.setOut(old) }
    return rc to buf.toString().lines().filter { it.isNotBlank() }.map { Output.mapper.readTree(it) }
}

/** The single document a successful command printed. */
fun amyOk(dir: File, vararg args: String): JsonNode {
    val (rc, out) = amyIn(dir, *args)
    check(rc == 0) { "amy ${args.joinToString(" ")} exited $rc" }
    return out.last()
}

fun tempDir(): File = Files.createTempDirectory("amy").toFile()
