/*
 * Drives the blossom commands against two StubBlossom servers: upload, download and list by
 * sha256, a refused chaos upload, mirroring to both servers, a report, a delete refused to a
 * non-uploader, and how a deleted blob then behaves.
 */
package com.bririria.amethyst.cli

import com.bririria.stubs.blossom.StubBlossom
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class BlossomTest {
    @Test
    fun blobsOnTheStandIn() {
        val s1 = StubBlossom(0, tempDir()).start()
        val s2 = StubBlossom(0, tempDir()).start()
        // Two accounts, each initialised in its own temp directory; a uploads and b is the
        // outsider.
        val (a, b) = List(2) { tempDir().also { amyOk(it, "init") } }
        val file = File(tempDir(), "hello.txt").apply { writeText("hello blossom") }

        val up = amyOk(a, "blossom", "upload", file.path, "--server", s1.url)[0]
        assertTrue(up["ok"].asBoolean())
        val sha = up["blob"]["sha256"].asText()
        val out = File(tempDir(), "copy")
        amyOk(a, "blossom", "download", sha, "-o", out.path)
        assertEquals("hello blossom", out.readText())
        assertEquals(listOf(sha), amyOk(a, "blossom", "list").map { it["sha256"].asText() })

        val chaos = amyOk(a, "blossom", "upload", file.path, "--chaos")[0]
        // An upload with --chaos is expected to come back refused.
        assertTrue(chaos["refused"].asBoolean())

        // s1 mirrors from itself too.
        assertTrue(amyOk(a, "blossom", "mirror", "${s1.url}/$sha", "--server", s1.url, "--server", s2.url).all { it["ok"].asBoolean() })
        // check gives one presence flag per server URL, and both servers hold the blob after the
        // mirror.
        assertEquals(mapOf(s1.url to true, s2.url to true), amyOk(a, "blossom", "check", sha, "--server", s1.url, "--server", s2.url)["present"].fields().asSequence().associate { it.key to it.value.asBoolean() })

        amyOk(b, "blossom", "report", sha, "--type", "spam", "--server", s1.url)
        assertEquals(listOf(sha), s1.reports.map { it.tagValue("x") })
        val (rc, refused) = amyIn(b, "blossom", "delete", sha, "--server", s1.url)
        // b did not upload the blob, so its delete is expected to give amyIn's first value 1 and
        // status 403.
        assertEquals(1 to 403, rc to refused[0][0]["status"].asInt())
        assertTrue(amyOk(a, "blossom", "delete", sha)[0]["ok"].asBoolean())
        // a's delete names no server, yet s1 then reports the blob absent.
        assertEquals(false, amyOk(a, "blossom", "check", sha)["present"][s1.url].asBoolean())
        // Download and mirror of the deleted blob are both expected to give 1.
        assertEquals(1, amyIn(a, "blossom", "download", sha).first)
        assertEquals(1, amyIn(a, "blossom", "mirror", "${s1.url}/$sha").first)
        s1.stop()
        s2.stop()
    }
}
