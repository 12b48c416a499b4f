package com.bririria.geode.config

import com.bririria.quartz.nip11RelayInfo.Nip11RelayInformation
import com.bririria.quartz.nip86RelayManagement.server.BanStore

/**
 * Pushes the bans / allows / kind lists of a [RuntimeConfigData] into the
 * live [BanStore].
 */
fun RuntimeConfigData.seedInto(banStore: BanStore) {
    // Each entry is flattened to a key-to-reason pair. Entries with the same key are passed
    // through as they are, so how duplicates end up is left to the store's own seeding.
    banStore.seedFromSnapshot(
        bannedPubkeys = bannedPubkeys.map { it.key to it.reason },
        allowedPubkeys = allowedPubkeys.map { it.key to it.reason },
        bannedEvents = bannedEvents.map { it.key to it.reason },
        allowedKinds = allowedKinds,
        disallowedKinds = disallowedKinds,
    )
}

/**
 * Builds a [RuntimeConfigData] from the given relay information and the
 * current contents of the [BanStore].
 */
fun snapshotOf(
    info: Nip11RelayInformation,
    banStore: BanStore,
): RuntimeConfigData =
    RuntimeConfigData(
        relayInformation = info,
        bannedPubkeys = banStore.listBannedPubkeys().map { BannedEntry(it.first, it.second) },
        allowedPubkeys = banStore.listAllowedPubkeys().map { BannedEntry(it.first, it.second) },
        bannedEvents = banStore.listBannedEvents().map { BannedEntry(it.first, it.second) },
        allowedKinds = banStore.listAllowedKinds(),
        disallowedKinds = banStore.listDisallowedKinds(),
    )
