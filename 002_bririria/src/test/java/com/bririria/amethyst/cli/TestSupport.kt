package com.bririria.amethyst.cli

import com.fasterxml.jackson.databind.JsonNode
import com.bririria.stubs.relay.StubRelay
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

/** The last document a successful command printed. */
fun amyOk(dir: File, vararg args: String): JsonNode {
    val err = ByteArrayOutputStream()
    val old = System.err
    System.setErr(PrintStream(err, true))
    val (rc, out) = try { amyIn(dir, *args) } finally { System.setErr(old) }
    check(rc == 0) { "amy ${args.joinToString(" ")} exited $rc: $err" }
    return out.last()
}

fun tempDir(): File = Files.createTempDirectory("amy").toFile()

private var relay: StubRelay? = null

/** The in-process stand-in relay, started on a free port on first use. */
fun relayUrl(): String = (relay ?: StubRelay(0).apply { start(); started.await() }.also { relay = it }).url

fun stopRelay() {
    relay?.stop()
    relay = null
}

/** A test account: its data dir, initialised against the in-process relay. */
class Account(val dir: File) {
    private val id = amyOk(dir, "init", "--relay", relayUrl())
    val pubkey: String = id["pubkey"].asText()
    val npub: String = id["npub"].asText()
    override fun toString() = dir.path
}

fun accounts(n: Int) = List(n) { Account(tempDir()) }

fun amyOk(a: Account, vararg args: String) = amyOk(a.dir, *args)

fun amyIn(a: Account, vararg args: String) = amyIn(a.dir, *args)
