/*
 * Each subcommand goes through command(), which reads --server values (trailing slashes trimmed)
 * and falls back to the list saved in blossom.json. It then runs its block on a Call holding the
 * Context, the servers and the positionals, and the block's value is what gets printed. Requests
 * go out over one shared HttpClient. Upload, delete and mirror carry a signed kind-24242 event in
 * the Authorization header. result() turns each server's answer into a map, and upload, delete and
 * mirror exit 1 after printing those maps when no server accepted.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.fail
import com.bririria.amethyst.cli.need
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.coroutines.future.await
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** `amy blossom …`: blobs on Blossom servers (BUD-01/02/04/09). */
object BlossomCommands {
    private val http = HttpClient.newHttpClient()

    private class Call(val ctx: Context, val servers: List<String>, val pos: List<String>)

    /** Reads `--server` (saved on first use) and the positionals, then runs [block] and prints its result. */
    private suspend fun command(dataDir: DataDir, rest: Array<String>, flags: (Args) -> Unit = {}, block: suspend Call.() -> Any?): Int {
        val args = Args(rest)
        // Read before the command's own flags. Repeating --server gives several servers, each used
        // in the order given.
        val given = args.flags("--server").map { it.trimEnd('/') }
        flags(args)
        return command(dataDir, args) { ctx, pos ->
            val saved = dataDir.file("blossom.json")
            // Saved only when no list exists yet. Later --server values apply to that run but
            // never replace the saved list.
            if (given.isNotEmpty() && !saved.exists()) dataDir.writeJson(saved, given)
            val servers = given.ifEmpty { dataDir.readJson(saved, object : TypeReference<List<String>>() {}) ?: usage("no --server given and none saved") }
            Call(ctx, servers, pos).block()
        }
    }

    private fun sha256(bytes: ByteArray) = Hex.encode(Secp256k1.sha256(bytes))

    /** `Nostr <base64 kind-24242 event>` allowing [verb] on blob [sha]. */
    private fun Call.auth(verb: String, sha: String): String {
        // The event's content is "verb sha", with t and x tags naming the same verb and blob, and
        // an expiration tag 300 seconds after signing. A header is signed fresh for each request.
        val ev = ctx.sign(eventTemplate<Event>(24242, "$verb $sha", TimeUtils.now()) {
            add(arrayOf("t", verb))
            add(arrayOf("x", sha))
            add(arrayOf("expiration", (TimeUtils.now() + 300).toString()))
        })
        // The header carries the whole signed event JSON, Base64-encoded.
        return "Nostr " + Base64.getEncoder().encodeToString(ev.toJson().encodeToByteArray())
    }

    private suspend fun send(req: HttpRequest.Builder): HttpResponse<ByteArray> = http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofByteArray()).await()

    private fun HttpResponse<ByteArray>.result(server: String): Map<String, Any?> =
        if (statusCode() in 200..299) {
            // A 2xx body is parsed as JSON when non-empty. A 2xx body that is not JSON makes
            // readTree throw, which gives exit 1.
            mapOf("server" to server, "ok" to true, "blob" to body().takeIf { it.isNotEmpty() }?.let { Output.mapper.readTree(it) })
        } else {
            // Non-2xx answers record the status and the X-Reason header, or "" when that header is
            // absent.
            mapOf("server" to server, "ok" to false, "status" to statusCode(), "reason" to headers().firstValue("X-Reason").orElse(""))
        }

    /** Prints the results and exits 1 when no server accepted. */
    private fun List<Map<String, Any?>>.requireAccepted(what: String) = also { if (none { it["ok"] == true }) { Output.emit(this); fail("no server accepted the $what") } }

    suspend fun upload(dataDir: DataDir, rest: Array<String>, chaos: Boolean): Int =
        command(dataDir, rest) {
            val bytes = File(pos.need(0, "file")).readBytes()
            val sha = sha256(bytes)
            // With chaos the body no longer matches the hash the authorization names.
            val body = if (chaos) bytes + 0 else bytes
            // Each server gets its own request. In chaos mode a server's refusal is the expected
            // outcome: "refused" and "rightly" both hold ok == false, and requireAccepted is
            // skipped.
            servers.map { s ->
                val r = send(HttpRequest.newBuilder(URI("$s/upload")).header("Authorization", auth("upload", sha)).PUT(HttpRequest.BodyPublishers.ofByteArray(body))).result(s)
                if (chaos) mapOf("server" to s, "refused" to (r["ok"] == false), "rightly" to (r["ok"] == false), "reason" to r["reason"]) else r
            }.also { if (!chaos) it.requireAccepted("upload") }
        }

    suspend fun download(dataDir: DataDir, rest: Array<String>): Int {
        var out: String? = null
        return command(dataDir, rest, { out = it.flag("-o") }) {
            val sha = pos.need(0, "sha256")
            // Servers are tried in order, skipping any that do not answer 200; the first one with
            // the blob wins.
            for (s in servers) {
                val r = send(HttpRequest.newBuilder(URI("$s/$sha")).GET())
                if (r.statusCode() != 200) continue
                // A body that does not hash to the requested sha fails the whole command at once
                // rather than moving on to the next server.
                if (sha256(r.body()) != sha) fail("$s sent bytes that do not hash to $sha")
                // Writes to the -o path, else to a file named by the sha in the working folder,
                // replacing any existing file.
                val file = File(out ?: sha).also { it.writeBytes(r.body()) }
                return@command mapOf("sha256" to sha, "size" to r.body().size, "server" to s, "file" to file.path)
            }
            fail("blob $sha not found on ${servers.joinToString()}")
        }
    }

    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, rest) {
            // Lists this account's blobs unless a user is given. Servers not answering 200 add
            // nothing, and entries from all servers are concatenated without removing duplicates.
            val user = pos.getOrNull(0)?.let { ctx.requireUserHex(it) } ?: ctx.signer.pubKey
            servers.flatMap { s -> send(HttpRequest.newBuilder(URI("$s/list/$user")).GET()).takeIf { it.statusCode() == 200 }?.let { Output.mapper.readTree(it.body()).toList() } ?: emptyList() }
        }

    suspend fun delete(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, rest) {
            val sha = pos.need(0, "sha256")
            servers.map { s -> send(HttpRequest.newBuilder(URI("$s/$sha")).header("Authorization", auth("delete", sha)).DELETE()).result(s) }.requireAccepted("delete")
        }

    suspend fun mirror(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, rest) {
            val src = pos.need(0, "url")
            // The sha is the URL path with slashes trimmed, cut at the first '.', and it must be
            // 64 hex characters. Example: /<64 hex>.png gives <64 hex>, while /dir/<64 hex> gives
            // dir/<64 hex>, which is rejected.
            val sha = URI(src).path.trim('/').substringBefore('.').takeIf { Hex.isHex64(it) } ?: usage("the URL must end in the blob's sha256")
            val body = Output.mapper.writeValueAsString(mapOf("url" to src))
            // Each server is asked to fetch the URL itself, under an "upload" authorization for
            // the sha.
            servers.map { s -> send(HttpRequest.newBuilder(URI("$s/mirror")).header("Authorization", auth("upload", sha)).PUT(HttpRequest.BodyPublishers.ofString(body))).result(s) }.requireAccepted("mirror")
        }

    suspend fun check(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, rest) {
            val sha = pos.need(0, "sha256")
            // Sends a HEAD request to each server. "present" maps each server URL to true only for
            // a 200 answer.
            mapOf("sha256" to sha, "present" to servers.associateWith { s -> send(HttpRequest.newBuilder(URI("$s/$sha")).method("HEAD", HttpRequest.BodyPublishers.noBody())).statusCode() == 200 })
        }

    suspend fun report(dataDir: DataDir, rest: Array<String>): Int {
        var type = "other"
        // --type defaults to "other". The callback sets it before the block runs.
        return command(dataDir, rest, { type = it.flag("--type") ?: type }) {
            val sha = pos.need(0, "sha256")
            // A kind-1984 report whose content is the second positional, or "" when absent. Its x
            // tag holds the sha and the type. It is sent without an Authorization header, and each
            // server's result carries the report's id.
            val ev = ctx.sign(eventTemplate<Event>(1984, pos.getOrElse(1) { "" }, TimeUtils.now()) { add(arrayOf("x", sha, type)) })
            servers.map { s -> send(HttpRequest.newBuilder(URI("$s/report")).PUT(HttpRequest.BodyPublishers.ofString(ev.toJson()))).result(s) + ("report_id" to ev.id) }
        }
    }
}
