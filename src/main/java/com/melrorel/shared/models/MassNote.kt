/*
 * A mass notification with its id, body, creation time and safety-polling flag.
 */
package com.melrorel.shared.models

data class MassNote(
    val sendNotificationId: Int = 0,
    val body: String? = null,
    val createdAt: String? = null,
    val safetyPolling: Boolean = false
)
