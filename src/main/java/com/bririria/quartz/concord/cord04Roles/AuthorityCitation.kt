package com.bririria.quartz.concord.cord04Roles

/**
 * Citation of a grant by its id, version and hash.
 */
class AuthorityCitation(
    /** Id of the cited grant. */
    val grantId: ByteArray,
    /** Version of the cited grant. */
    val grantVersion: Long,
    /** Hash of the cited grant. */
    val grantHash: ByteArray,
)
