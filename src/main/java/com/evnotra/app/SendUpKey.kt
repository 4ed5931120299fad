/*
 * Forwards a single "up" key name to the activity's sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendUpKey() {
    sendViewerKeyPress("up")
}
