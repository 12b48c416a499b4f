/*
 * Reads and builds `channel` tags; isTag is true exactly when parse returns a non-null id.
 */
package com.bririria.quartz.concord.cord03Channels.tags

import com.bririria.quartz.nip01Core.core.has

/**
 * `channel` tag carrying a non-empty channel id.
 */
class ChannelTag {
    companion object {
        const val TAG_NAME = "channel"

        fun isTag(tag: Array<String>): Boolean = tag.has(1) && tag[0] == TAG_NAME && tag[1].isNotEmpty()

        fun parse(tag: Array<String>): String? {
            if (!tag.has(1)) return null
            if (tag[0] != TAG_NAME) return null
            return tag[1].ifEmpty { null }
        }

        /**
         * No check here, so assemble("") yields a tag that isTag and parse reject.
         */
        fun assemble(channelId: String) = arrayOf(TAG_NAME, channelId)
    }
}
