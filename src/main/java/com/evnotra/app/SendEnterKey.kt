/*
 * Sends one enter key press by passing the name "enter" to sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendEnterKey() {
    sendViewerKeyPress("enter")
}
