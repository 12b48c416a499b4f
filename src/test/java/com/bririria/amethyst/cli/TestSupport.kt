package com.bririria.amethyst.cli

import com.fasterxml.jackson.databind.JsonNode
import com.bririria.stubs.relay.StubRelay
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files

/** Sends what a thread prints to that thread's buffer, so commands can run side by side. */
private class ThreadRouted(val real: PrintStream) : OutputStream() {
    /**
     * Null for threads outside capture, whose output reaches the real stream.
     */
    val buffer = ThreadLocal<ByteArrayOutputStream?>()

    override fun write(b: Int) = (buffer.get() ?: real).write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = (buffer.get() ?: real).write(b, off, len)
}

/**
 * Installed once, when this file's top level first loads; both wrappers stay in place for the
 * whole run.
 */
private val out = ThreadRouted(System.out).also { System.setOut(PrintStream(it, true)) }
private val err = ThreadRouted(System.err).also { System.setErr(PrintStream(it, true)) }

private fun <T> capture(stream: ThreadRouted, block: () -> T): Pair<T, String> {
    val buf = ByteArrayOutputStream()
    stream.buffer.set(buf)
    // Removed in finally so a reused thread does not keep writing into a stale buffer after an
    // exception.
    return try { block() to buf.toString() } finally { stream.buffer.remove() }
}

/** Runs amy in-process on [dir]; returns the exit code and the JSON documents it printed. */
fun amyIn(dir: File, vararg args: String): Pair<Int, List<JsonNode>> {
    val (rc, text) = capture(out) { amy(arrayOf("--data-dir", dir.path, *args)) }
    // One JSON document per non-blank line; a line that is not JSON fails the call.
    return rc to text.lines().filter { it.isNotBlank() }.map { Output.mapper.readTree(it) }
}

/** The last document a successful command printed. */
fun amyOk(dir: File, vararg args: String): JsonNode {
    // stderr is captured only to explain a failing exit code.
    val (result, messages) = capture(err) { amyIn(dir, *args) }
    check(result.first == 0) { "amy ${args.joinToString(" ")} exited ${result.first}: $messages" }
    // Throws if the command printed nothing.
    return result.second.last()
}

fun tempDir(): File = Files.createTempDirectory("amy").toFile()

private var relay: StubRelay? = null

/** The in-process stand-in relay, started on a free port on first use. */
fun relayUrl(): String = (relay ?: StubRelay(0).apply { start(); started.await() }.also { relay = it }).url

fun stopRelay() {
    relay?.stop()
    // Cleared so the next test class starts a fresh relay.
    relay = null
}

/** A test account: its data dir, initialised against the in-process relay. */
class Account(val dir: File) {
    private val id = amyOk(dir, "init", "--relay", relayUrl())
    val pubkey: String = id["pubkey"].asText()
    val npub: String = id["npub"].asText()
    override fun toString() = dir.path
}

/**
 * Each account gets its own new temp dir, so accounts share only the relay.
 */
fun accounts(n: Int) = List(n) { Account(tempDir()) }

fun amyOk(a: Account, vararg args: String) = amyOk(a.dir, *args)

fun amyIn(a: Account, vararg args: String) = amyIn(a.dir, *args)
