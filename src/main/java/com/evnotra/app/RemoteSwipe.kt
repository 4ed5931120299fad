/*
 * Passes a swipe's start and end points to sendViewerSwipe along with its duration.
 */
package com.evnotra.app

fun RemoteViewerActivity.sendRemoteSwipe(
    startCoords: Pair<Int, Int>,
    endCoords: Pair<Int, Int>,
    duration: Long,
) {
    // The duration is clamped to 100–2000 ms, so 50 becomes 100 and 5000 becomes 2000.
    sendViewerSwipe(startCoords.first, startCoords.second, endCoords.first, endCoords.second, duration.coerceIn(100, 2000))
}
