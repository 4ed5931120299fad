package com.evnotra.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Viewer positions go through mapViewerTouch; a null result sends nothing for that point.
 */
internal suspend fun PointerInputScope.detectViewerTouches(
    connected: MutableState<Boolean>,
    keyboardOpen: MutableState<Boolean>,
    activity: RemoteViewerActivity,
    scope: CoroutineScope,
    viewerSize: MutableState<IntSize>,
    bitmapWidth: MutableIntState,
    bitmapHeight: MutableIntState,
    remoteWidth: MutableIntState,
    remoteHeight: MutableIntState,
    remoteLeft: MutableIntState,
    remoteTop: MutableIntState
) {
    // Checked only when detection starts, not on each gesture.
    if (!connected.value) return
    if (keyboardOpen.value) return

    awaitEachGesture {
        // requireUnconsumed = false so a down already consumed by another handler still starts a
        // gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        val startPoint = down.position
        var lastPoint = startPoint
        var movedDistance = 0f
        val touchStartedAt = System.currentTimeMillis()

        activity.mapViewerTouch(
            down.position,
            viewerSize.value,
            bitmapWidth.intValue,
            bitmapHeight.intValue,
            remoteWidth.intValue,
            remoteHeight.intValue,
            remoteLeft.intValue,
            remoteTop.intValue
        )?.let { mapped ->
            scope.launch(Dispatchers.IO) {
                // Sent at once on down, before the gesture is known to be a tap or drag.
                activity.sendRemoteMouseMove(mapped)
            }
        }

        while (true) {
            val event = awaitPointerEvent()
            // If the first pointer leaves the event, the loop ends with no tap or drag sent.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            val currentPoint = change.position
            val totalDx = currentPoint.x - startPoint.x
            val totalDy = currentPoint.y - startPoint.y
            // Keeps the largest distance from the start, so going out 30px and back to 5px still
            // counts as 30.
            movedDistance = maxOf(movedDistance, sqrt(totalDx * totalDx + totalDy * totalDy))

            if (change.pressed) {
                // Repeats of the same position send no move.
                if (currentPoint != lastPoint) {
                    activity.mapViewerTouch(
                        currentPoint,
                        viewerSize.value,
                        bitmapWidth.intValue,
                        bitmapHeight.intValue,
                        remoteWidth.intValue,
                        remoteHeight.intValue,
                        remoteLeft.intValue,
                        remoteTop.intValue
                    )?.let { mapped ->
                        scope.launch(Dispatchers.IO) {
                            activity.sendRemoteMouseMove(mapped)
                        }
                    }
                    lastPoint = currentPoint
                }
                change.consume()
            } else {
                // Time from down to release, sent with both tap and drag.
                val durationMs = System.currentTimeMillis() - touchStartedAt
                val mappedUp = activity.mapViewerTouch(
                    currentPoint,
                    viewerSize.value,
                    bitmapWidth.intValue,
                    bitmapHeight.intValue,
                    remoteWidth.intValue,
                    remoteHeight.intValue,
                    remoteLeft.intValue,
                    remoteTop.intValue
                )
                // Pointer travelled less than 18px overall: treat as a tap, otherwise as a drag
                if (mappedUp != null && movedDistance < 18f) {
                    scope.launch(Dispatchers.IO) {
                        activity.sendRemoteMouseClick(durationMs, mappedUp)
                    }
                }
                // A drag sends only the start and release points, and only if both map.
                if (movedDistance >= 18f) {
                    val mappedStart = activity.mapViewerTouch(
                        startPoint,
                        viewerSize.value,
                        bitmapWidth.intValue,
                        bitmapHeight.intValue,
                        remoteWidth.intValue,
                        remoteHeight.intValue,
                        remoteLeft.intValue,
                        remoteTop.intValue
                    )
                    if (mappedStart != null && mappedUp != null) {
                        scope.launch(Dispatchers.IO) {
                            activity.sendRemoteSwipe(mappedStart, mappedUp, durationMs)
                        }
                    }
                }
                // Consumed so other handlers skip the release.
                change.consume()
                break
            }
        }
    }
}
