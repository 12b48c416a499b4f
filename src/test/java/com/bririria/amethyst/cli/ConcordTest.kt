/*
 * Runs a Concord community through the CLI with three accounts on the shared stub relay: the owner
 * creates it and issues an invite, a member joins and chats, and a late account arrives after a
 * revoke. Messages sent before and after the revoke belong to different epochs. Which messages
 * each account can decrypt depends on which invites it imported, so the steps must run in this
 * order.
 */
package com.bririria.amethyst.cli

import com.bririria.quartz.concord.cord03Channels.tags.EpochTag
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.stubs.relay.StubRelay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConcordTest {
    @Test
    fun communityInviteRevoke() {
        val (owner, member, late) = accounts(3)
        val cid = amyOk(owner, "concord", "create", "club")["community_id"].asText()
        val invite = amyOk(owner, "concord", "invite", "club")["invite"].asText()
        amyOk(member, "concord", "import", invite)
        // A freshly created community has a single channel, named general.
        assertEquals(listOf("general"), amyOk(member, "concord", "channels", cid).map { it["name"].asText() })

        amyOk(owner, "concord", "send", cid, "hello members")
        amyOk(member, "concord", "send", cid, "hi owner")
        assertEquals(setOf("hello members", "hi owner"), amyOk(owner, "concord", "read", cid)["messages"].map { it["text"].asText() }.toSet())

        // A channel list not signed by the control key is ignored.
        runBlocking {
            Context.use(DataDir(member.dir)) { ctx ->
                val root = com.bririria.amethyst.cli.commands.Concord.find(ctx.dataDir, cid).root
                // The forged list uses the real list key, the community id as its d tag, epoch 0
                // and a large created-at, so it matches a genuine list in everything but its
                // signer.
                ctx.publish(NostrSignerInternal.generate().sign(eventTemplate<Event>(30460, Nip44v2.encrypt("""{"x":{"name":"forged"}}""", com.bririria.amethyst.cli.commands.Concord.listKey(root)), 2_000_000_000) {
                    add(arrayOf("d", cid))
                    add(EpochTag.assemble(0))
                }))
            }
        }
        assertEquals(listOf("general"), amyOk(member, "concord", "channels", cid).map { it["name"].asText() })

        // The member's revoke exits 1; the owner's revoke moves the community to epoch 1.
        assertEquals(1, amyIn(member, "concord", "revoke", cid).first)
        assertEquals(1, amyOk(owner, "concord", "revoke", cid)["epoch"].asInt())
        amyOk(owner, "concord", "send", cid, "after revoke")
        // Holding only the epoch-0 invite, the late account counts the one post-revoke message as
        // undecryptable.
        amyOk(late, "concord", "import", invite)
        assertEquals(1, amyOk(late, "concord", "read", cid)["undecryptable"].asInt())
        val newer = amyOk(owner, "concord", "invite", cid)["invite"].asText()
        amyOk(late, "concord", "import", newer)
        // With both invites imported, all three messages decrypt: two from epoch 0 and one from
        // epoch 1.
        assertEquals(listOf(0, 3), amyOk(late, "concord", "read", cid).let { listOf(it["undecryptable"].asInt(), it["messages"].size()) })
        // The older invite again: epoch 1 stays current.
        assertEquals(1, amyOk(late, "concord", "import", invite)["epoch"].asInt())
        // A member on another relay reads through the relays the invite names.
        val other = StubRelay(0).apply { start(); started.await() }
        val far = tempDir().also { amyOk(it, "init", "--relay", other.url) }
        amyOk(far, "concord", "import", newer)
        // Holding only the epoch-1 key, far decrypts the later message and counts the two epoch-0
        // ones as undecryptable.
        assertEquals(listOf(2, 1), amyOk(far, "concord", "read", cid).let { listOf(it["undecryptable"].asInt(), it["messages"].size()) })
        other.stop()
        // The member never imported the newer invite, so the post-revoke message stays
        // undecryptable for it.
        val old = amyOk(member, "concord", "read", cid)
        assertEquals(setOf("hello members", "hi owner"), old["messages"].map { it["text"].asText() }.toSet())
        assertEquals(1, old["undecryptable"].asInt())
        assertEquals(listOf("club"), amyOk(late, "concord", "list").map { it["name"].asText() })
    }

    /**
     * Stops the shared relay after all tests in the class; stopRelay clears it, so the next
     * relayUrl call starts a fresh one.
     */
    companion object {
        @AfterAll @JvmStatic
        fun stop() = stopRelay()
    }
}
