/*
 * Types text by calling sendViewerTypedCharacter once per UTF-16 char, in order; an empty string
 * sends nothing.
 */
package com.evnotra.app

internal fun RemoteViewerActivity.typeText(typedText: String) {
    typedText.forEach { character ->
        sendViewerTypedCharacter(character)
    }
}
