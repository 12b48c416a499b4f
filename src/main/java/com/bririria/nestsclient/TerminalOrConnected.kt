package com.bririria.nestsclient

/**
 * True once the listener state is `Connected` or terminal (`Closed`/`Failed`).
 */
internal fun isTerminalOrConnected(s: NestsListenerState): Boolean =
    s is NestsListenerState.Connected || s is NestsListenerState.Closed || s is NestsListenerState.Failed
