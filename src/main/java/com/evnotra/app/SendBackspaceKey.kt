/*
 * Sends one backspace key press by passing the name "backspace" to sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendBackspaceKey() {
    sendViewerKeyPress("backspace")
}
