package com.bririria.nestsclient

import com.bririria.nestsclient.moq.MoqObject
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * FlowCollector that forwards MoQ objects to [frames] while dropping those
 * whose groupId is at or below [priorGroupWatermark], counting dropped and
 * emitted objects and tracking the highest groupId seen on this handle.
 */
internal class PumpFrameCollector<T>(
    private val firstObjectOnHandle: Ref.BooleanRef,
    private val priorGroupWatermark: AtomicLong,
    private val droppedStale: Ref.LongRef,
    private val handleHighestGroup: Ref.LongRef,
    private val emitted: Ref.LongRef,
    private val frames: MutableSharedFlow<MoqObject>,
) : FlowCollector<MoqObject> {
    override suspend fun emit(obj: MoqObject) {
        // Reset priorGroupWatermark on a backward group jump at handle
        // start.
        if (firstObjectOnHandle.element) {
            firstObjectOnHandle.element = false
            val beforeReset = priorGroupWatermark.get()
            // Example: watermark 10 and a first object in group 5 resets the watermark, so group 5
            // is forwarded; a first object in group 9 keeps it, and group 9 is dropped.
            if (beforeReset > 0 && obj.groupId < beforeReset - 1) {
                priorGroupWatermark.set(-1L)
            }
        }
        // A watermark of -1 lets every groupId from 0 upward through.
        if (obj.groupId <= priorGroupWatermark.get()) {
            droppedStale.element++
            return
        }
        if (obj.groupId > handleHighestGroup.element) handleHighestGroup.element = obj.groupId
        emitted.element++
        frames.emit(obj)
    }
}
