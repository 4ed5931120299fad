/*
 * Forwards a single "right" key name to the activity's sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendRightKey() {
    sendViewerKeyPress("right")
}
