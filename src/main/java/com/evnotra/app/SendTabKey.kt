/*
 * Sends one tab key press by passing the name "tab" to sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendTabKey() {
    sendViewerKeyPress("tab")
}
