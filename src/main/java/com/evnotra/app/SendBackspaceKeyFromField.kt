/*
 * Passes the key name "backspace" to sendViewerKeyPress, the same call SendBackspaceKey makes.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendBackspaceKeyFromField() {
    sendViewerKeyPress("backspace")
}
