/*
 * Sends one left key press by passing the name "left" to sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendLeftKey() {
    sendViewerKeyPress("left")
}
