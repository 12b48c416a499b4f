package com.bririria.quic.connection

/** Build identifier of the QUIC writer code. */
const val WRITER_DEBUG_BUILD_ID = "2026-05-07-fix-parallel-detection-v1"

/**
 * Runtime flag for QUIC writer debug instrumentation. Default is `false`.
 */
@Volatile
var writerDebugEnabled: Boolean = false
