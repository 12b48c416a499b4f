package com.bririria.quartz.nip01Core.relay.client.single

import java.util.UUID

/** A fresh subscription id for a REQ. */
fun newSubId(): String = UUID.randomUUID().toString().replace("-", "").take(16)
