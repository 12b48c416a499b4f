package com.bririria.geode.mirror

import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * One configured upstream relay.
 *
 * [backfillSeconds] is how far back to look on the initial REQ.
 *
 * [filter] narrows what is pulled. null = everything.
 *
 * [direction] picks which way events flow — see [MirrorDirection].
 * `DOWN` is the default.
 */
class MirrorUpstream(
    val url: NormalizedRelayUrl,
    val trusted: Boolean,
    val backfillSeconds: Long = 0L,
    val filter: Filter? = null,
    val direction: MirrorDirection = MirrorDirection.DOWN,
)
