package com.evnotra.app

/**
 * Sends "delete" through sendViewerKeyPress as a single key press.
 */
private fun RemoteViewerActivity.sendDeleteKey() = sendViewerKeyPress("delete")
