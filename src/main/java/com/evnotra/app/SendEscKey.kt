package com.evnotra.app

/**
 * Sends "esc" through sendViewerKeyPress as a single key press.
 */
private fun RemoteViewerActivity.sendEscKey() = sendViewerKeyPress("esc")
