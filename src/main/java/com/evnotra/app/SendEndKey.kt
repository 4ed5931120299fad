package com.evnotra.app

/**
 * Sends "end" through sendViewerKeyPress as a single key press.
 */
private fun RemoteViewerActivity.sendEndKey() = sendViewerKeyPress("end")
