/*
 * Each helper takes the state holder itself rather than its value, so the writer and the screen
 * share one instance and a write reaches every reader of it; the Int holders go through intValue,
 * which avoids boxing. The helpers are independent of each other: none checks or orders the
 * others, so a frame's bitmap and its sizes are set by separate calls.
 */
package com.evnotra.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Reads and writes of the viewer screen's states, as the session and keyboard effects use them.

internal fun setStatus(status: MutableState<String>, value: String) {
    status.value = value
}

internal fun setConnected(connected: MutableState<Boolean>, value: Boolean) {
    connected.value = value
}

internal fun setBitmap(bitmap: MutableState<Bitmap?>, value: Bitmap?) {
    bitmap.value = value
}

internal fun setBitmapWidth(bitmapWidth: MutableIntState, value: Int) {
    bitmapWidth.intValue = value
}

internal fun setBitmapHeight(bitmapHeight: MutableIntState, value: Int) {
    bitmapHeight.intValue = value
}

internal fun setRemoteWidth(remoteWidth: MutableIntState, value: Int) {
    remoteWidth.intValue = value
}

internal fun setRemoteHeight(remoteHeight: MutableIntState, value: Int) {
    remoteHeight.intValue = value
}

internal fun setRemoteLeft(remoteLeft: MutableIntState, value: Int) {
    remoteLeft.intValue = value
}

internal fun setRemoteTop(remoteTop: MutableIntState, value: Int) {
    remoteTop.intValue = value
}

internal fun setKeyboardOpen(keyboardOpen: MutableState<Boolean>, value: Boolean) {
    keyboardOpen.value = value
}

/**
 * Reads the holder at the moment of the call, so a long-running effect that checks it sees the
 * latest write rather than the value it had when the effect started.
 */
internal fun isKeyboardOpen(keyboardOpen: MutableState<Boolean>): Boolean =
    keyboardOpen.value

internal fun setKeyboardValue(keyboardValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    keyboardValue.value = value
}
