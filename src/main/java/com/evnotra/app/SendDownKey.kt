/*
 * Forwards a single "down" key name to the activity's sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendDownKey() {
    sendViewerKeyPress("down")
}
