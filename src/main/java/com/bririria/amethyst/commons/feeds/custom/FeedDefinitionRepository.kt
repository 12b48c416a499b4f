package com.bririria.amethyst.commons.feeds.custom

/**
 * Maximum number of pinned feeds.
 */
const val MAX_PINNED_FEEDS = 3
