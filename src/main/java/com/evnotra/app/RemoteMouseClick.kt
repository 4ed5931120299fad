package com.evnotra.app

// A press of 650 ms or longer counts as a right click
fun RemoteViewerActivity.sendRemoteMouseClick(duration: Long, coords: Pair<Int, Int>) {
    // Exactly 650 ms already counts as right; both buttons use the same coordinates.
    if (duration >= 650) sendViewerMouseClick("right", coords.first, coords.second) else sendViewerMouseClick("left", coords.first, coords.second)
}
