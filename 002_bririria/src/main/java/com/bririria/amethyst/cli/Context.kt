package com.bririria.amethyst.cli

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.store.fs.FsEventStore
import com.bririria.quartz.utils.Hex

/** What one command works with, opened from a [DataDir] and closed after it. */
class Context(
    val dataDir: DataDir,
) : AutoCloseable {
    val signer: NostrSignerInternal =
        if (dataDir.hasIdentity()) NostrSignerInternal(Hex.decode(dataDir.keyFile.readText().trim())) else fail("no identity in ${dataDir.root}: run `amy init` first")
    val store = FsEventStore(dataDir.eventsDir)

    fun save(events: Collection<Event>) = events.forEach { store.insert(it) }

    override fun close() {}

    companion object {
        suspend fun <T> use(dataDir: DataDir, block: suspend (Context) -> T): T = Context(dataDir).let { ctx -> try { block(ctx) } finally { ctx.close() } }
    }
}
