/*
 * Runs one remote viewer connection and reports its progress through the status state.
 * runViewerRelay suspends until the relay ends and returns the text used as the final status.
 * While it runs, its callbacks mark the session connected and publish each frame with its remote
 * geometry. After it returns, the connected and keyboard flags are cleared.
 */
package com.evnotra.app

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun RemoteViewerActivity.runRemoteViewerSession(
    targetBuddyId: String,
    requesterBuddyId: String,
    relayToken: String,
    sessionTicket: String,
    status: MutableState<String>,
    connected: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
    bitmapWidth: MutableIntState,
    bitmapHeight: MutableIntState,
    remoteWidth: MutableIntState,
    remoteHeight: MutableIntState,
    remoteLeft: MutableIntState,
    remoteTop: MutableIntState,
    keyboardOpen: MutableState<Boolean>,
) {
    // If any of the four values is blank, the session stops before any connection attempt, and
    // connected and keyboardOpen keep their current values.
    if (targetBuddyId.isBlank() || requesterBuddyId.isBlank() || relayToken.isBlank() || sessionTicket.isBlank()) {
        setStatus(status, "Missing Remote Buddy session information")
        return
    }
    setStatus(status, "Connecting to remote PC...")
    // onFrame stores the bitmap's own size apart from the remote full size and offset it is given,
    // so the two sizes can differ.
    val finalStatus = runViewerRelay(
        targetBuddyId = targetBuddyId,
        requesterBuddyId = requesterBuddyId,
        relayToken = relayToken,
        sessionTicket = sessionTicket,
        onConnected = {
            setConnected(connected, true)
            setStatus(status, "CONNECTED")
        },
        onFrame = { frame: Bitmap, fullWidth: Int, fullHeight: Int, offsetX: Int, offsetY: Int ->
            Log.i("EvnoTraViewer", "FRAME bitmap=" + frame.width + "x" + frame.height + " remote=" + fullWidth + "x" + fullHeight + " offset=" + offsetX + "," + offsetY)
            setBitmap(bitmap, frame)
            setBitmapWidth(bitmapWidth, frame.width)
            setBitmapHeight(bitmapHeight, frame.height)
            setRemoteWidth(remoteWidth, fullWidth)
            setRemoteHeight(remoteHeight, fullHeight)
            setRemoteLeft(remoteLeft, offsetX)
            setRemoteTop(remoteTop, offsetY)
        },
    )
    setConnected(connected, false)
    setKeyboardOpen(keyboardOpen, false)
    setStatus(status, finalStatus)
}
