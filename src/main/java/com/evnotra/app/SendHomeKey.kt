/*
 * Forwards a single "home" key name to the activity's sendViewerKeyPress.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.sendHomeKey() {
    sendViewerKeyPress("home")
}
