package com.evnotra.app

/**
 * The control server's answer to STATUS. On failure only the message is set.
 */
data class ControlResult(
    val success: Boolean,
    val message: String,
    val buddyId: String = "",
    val installationId: String = "",
    val sessionTicket: String = ""
)
