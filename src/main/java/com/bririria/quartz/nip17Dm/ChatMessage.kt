/*
 * Builds an unsigned kind-14 template whose content is the message text and whose only tag is a
 * `p` tag naming the recipient.
 */
package com.bririria.quartz.nip17Dm

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** NIP-17: a kind-14 direct message rumour to [recipient]. */
object ChatMessage {
    const val KIND = 14

    fun build(recipient: String, text: String, createdAt: Long = TimeUtils.now()): EventTemplate<Event> = eventTemplate(KIND, text, createdAt) { add(arrayOf("p", recipient)) }
}
