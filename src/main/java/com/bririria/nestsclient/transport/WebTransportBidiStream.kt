package com.bririria.nestsclient.transport

/** A bidirectional stream: the read side and the write side together. */
interface WebTransportBidiStream : WebTransportReadStream, WebTransportWriteStream
