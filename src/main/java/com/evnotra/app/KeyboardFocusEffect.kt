/*
 * Keeps the soft keyboard in step with the keyboardOpen state. When isKeyboardOpen reports it
 * open, it waits, resets the input text and cursor, focuses the field and shows the keyboard.
 * Otherwise it hides the keyboard and clears focus.
 */
package com.evnotra.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

suspend fun RemoteViewerActivity.keyboardFocusEffect(
    keyboardSentinel: String,
    keyboardFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keyboardOpen: MutableState<Boolean>,
    keyboardValue: MutableState<TextFieldValue>,
) {
    if (isKeyboardOpen(keyboardOpen)) {
        // The 150 ms wait comes before the reset and focus request, and as a suspend call it ends
        // early if the calling coroutine is cancelled.
        delay(150)
    } else {
        // On the closing path the text value is left as it is; a null controller skips only the
        // hide.
        keyboardController?.hide()
        focusManager.clearFocus()
        return
    }
    // Reset the input to the sentinel with the cursor at its end before showing the keyboard
    setKeyboardValue(keyboardValue, TextFieldValue(keyboardSentinel, selection = TextRange(keyboardSentinel.length)))
    keyboardFocusRequester.requestFocus()
    keyboardController?.show()
}
