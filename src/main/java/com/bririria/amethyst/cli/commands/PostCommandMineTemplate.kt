/*
 * Turns a text note template into a template mined for proof of work against the signer's public
 * key, callable as a suspend CoroutineScope lambda.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Context
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip13Pow.miner.PoWMiner
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.CoroutineScope

/**
 * Mines proof of work on the note template with [PoWMiner], stopping once
 * the optional deadline has passed.
 */
internal class PostCommandMineTemplate(
    private val template: EventTemplate<TextNoteEvent>,
    private val ctx: Context,
    private val powTarget: Int?,
    private val threads: Int,
    private val deadlineNanos: Long?,
) : suspend CoroutineScope.() -> EventTemplate<TextNoteEvent> {
    override suspend fun invoke(scope: CoroutineScope): EventTemplate<TextNoteEvent> {
        // powTarget must be non-null here, or the !! throws NullPointerException; the last lambda
        // hands TimeUtils.now() to the miner.
        return PoWMiner.mine(
            template,
            ctx.signer.pubKey,
            powTarget!!,
            threads,
            {
                // Returns true when there is no deadline, or while System.nanoTime() is still
                // below deadlineNanos.
                deadlineNanos == null || System.nanoTime() < deadlineNanos
            },
            { TimeUtils.now() },
        )
    }
}
