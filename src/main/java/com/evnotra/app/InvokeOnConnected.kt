/*
 * Runs the supplied no-argument callback at once, on the caller's thread.
 */
package com.evnotra.app

private typealias OnConnected = () -> Unit

internal fun invokeOnConnected(onConnected: OnConnected) {
    onConnected()
}
