/*
 * Reads and builds `epoch` tags holding a decimal Long; isTag only checks for a non-empty value,
 * not that it parses.
 */
package com.bririria.quartz.concord.cord03Channels.tags

import com.bririria.quartz.nip01Core.core.has

/**
 * `epoch` tag carrying the epoch as a decimal number.
 */
class EpochTag {
    companion object {
        const val TAG_NAME = "epoch"

        fun isTag(tag: Array<String>): Boolean = tag.has(1) && tag[0] == TAG_NAME && tag[1].isNotEmpty()

        fun parse(tag: Array<String>): Long? {
            if (!tag.has(1)) return null
            if (tag[0] != TAG_NAME) return null
            // Non-numeric or out-of-range text such as "1e3" gives null.
            return tag[1].ifEmpty { null }?.toLongOrNull()
        }

        fun assemble(epoch: Long) = arrayOf(TAG_NAME, epoch.toString())
    }
}
