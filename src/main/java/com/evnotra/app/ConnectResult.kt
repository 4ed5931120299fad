package com.evnotra.app

/**
 * The signal server's answer to CONNECT. On failure only the message is set.
 */
data class ConnectResult(
    val success: Boolean,
    val message: String,
    val relayToken: String = "",
    val sessionTicket: String = ""
)
