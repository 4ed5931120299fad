/*
 * Passes a pointer position to sendViewerMouseMove as separate x and y values.
 */
package com.evnotra.app

fun RemoteViewerActivity.sendRemoteMouseMove(coords: Pair<Int, Int>) {
    sendViewerMouseMove(coords.first, coords.second)
}
