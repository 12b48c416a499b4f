package com.bririria.nestsclient.transport

/**
 * Write side of a uni stream.
 */
interface WebTransportWriteStream {
    /** Write a chunk of bytes to the stream. */
    suspend fun write(chunk: ByteArray)

    /** Signal end-of-stream — closes the send half. */
    suspend fun finish()

    /** Reset the stream with an error code. */
    suspend fun reset(errorCode: Long)

    /**
     * Assign a send priority to the stream.
     */
    fun setPriority(priority: Int)
}
