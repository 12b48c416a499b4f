/*
 * Exercises the git commands against real repositories in temp dirs. One account initialises and
 * announces a repository. The other reads its state, tree and files over the relay, applies
 * published patches to a clone, and records status events and a label. Shell steps go through sh,
 * and patch events are published directly through a Context.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.eventTemplate
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class GitTest {
    /**
     * Runs a shell command in dir with stderr merged into the output, and fails the test with that
     * output on a non-zero exit.
     */
    private fun sh(dir: File, cmd: String): String {
        val p = ProcessBuilder("sh", "-c", cmd).directory(dir).redirectErrorStream(true).start()
        return p.inputStream.readBytes().decodeToString().also { check(p.waitFor() == 0) { it } }
    }

    /**
     * Signs and publishes a kind-1617 event whose content is the patch, and returns the event id.
     */
    private fun patchEvent(a: Account, patch: String) =
        runBlocking { Context.use(DataDir(a.dir)) { it.signAndPublish(eventTemplate<Event>(1617, patch, 1)).id } }

    @Test
    fun repositoryOverNostr() {
        val (a, b) = accounts(2)
        val repo = File(tempDir(), "proj")
        assertEquals("widget", amyOk(a, "git", "init", repo.path, "--name", "widget")["id"].asText())
        // Sets a repository-local identity so git commit can run.
        sh(repo, "git config user.name t && git config user.email t@t && echo one > README && git add README && git commit -qm first")
        val naddr = amyOk(a, "git", "announce", repo.path, "--description", "a widget", "--clone", "file://${repo.path}")["naddr"].asText()
        assertEquals(listOf("widget"), amyOk(b, "git", "list", "--author", a.npub).map { it["id"].asText() })

        sh(repo, "echo two >> README && mkdir src && echo code > src/main.kt && git add -A && git commit -qm second")
        val head = sh(repo, "git rev-parse HEAD").trim()
        // The first ref the state command reports matches HEAD after the second commit.
        assertEquals(head, amyOk(a, "git", "state", repo.path)["refs"].elements().next().asText())
        assertEquals(head, amyOk(b, "git", "show", naddr)["state"].fields().asSequence().first { it.key.startsWith("refs/heads/") }.value.asText())
        assertEquals(setOf("README", "src"), amyOk(b, "git", "browse", naddr).map { it["name"].asText() }.toSet())
        assertEquals("code\n", amyOk(b, "git", "cat", naddr, "src/main.kt")["content"].asText())

        val clone = File(tempDir(), "clone")
        sh(repo, "git clone -q . ${clone.path} && cd ${clone.path} && git config user.name t && git config user.email t@t")
        sh(repo, "echo three >> README && git commit -qam third")
        val good = patchEvent(a, sh(repo, "git format-patch -1 --stdout"))
        amyOk(b, "git", "apply", good, clone.path)
        assertTrue(File(clone, "README").readText().endsWith("three\n"))
        // Both an added line and a context line are altered, so the patch no longer fits the clone
        // and apply exits 1.
        val bad = patchEvent(a, sh(repo, "git format-patch -1 --stdout").replace("+three", "+four").replace(" two", " zwei"))
        assertEquals(1, amyIn(b, "git", "apply", bad, clone.path).first)
        // The last commit is still third and the status is clean, so the failed apply left nothing
        // behind.
        assertEquals("third\n", sh(clone, "git log -1 --format=%s && git status --porcelain"))

        val kinds = listOf("open", "applied", "merged", "resolved", "close", "draft").map { amyOk(b, "git", it, good, "note")["kind"].asInt() }
        // Applied, merged and resolved all map to the same kind.
        assertEquals(listOf(1630, 1631, 1631, 1631, 1632, 1633), kinds)
        assertEquals(1985, amyOk(b, "git", "label", naddr, "good-first-issue")["kind"].asInt())
        amyOk(a, "git", "grasp", "set", "wss://grasp.one", "wss://grasp.two")
        assertEquals(listOf("wss://grasp.one", "wss://grasp.two"), amyOk(b, "git", "grasp", "list", a.npub).map { it.asText() })
        // A folder inside the repository gets its own.
        amyOk(a, "git", "init", File(repo, "sub").path, "--name", "sub")
        // The nested folder and the outer repository each keep their own nostr.repo value.
        assertEquals("sub\nwidget\n", sh(repo, "git -C sub config nostr.repo && git config nostr.repo"))
    }

    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
