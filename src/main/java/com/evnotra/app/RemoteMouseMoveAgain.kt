package com.evnotra.app

fun RemoteViewerActivity.sendRemoteMouseMoveAgain(coords: Pair<Int, Int>) {
    // Same call as sendRemoteMouseMove, with x then y unchanged.
    sendViewerMouseMove(coords.first, coords.second)
}
