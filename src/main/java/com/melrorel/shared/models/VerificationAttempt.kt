/*
 * Success flag and optional message, with an optional User attached.
 */
package com.melrorel.shared.models

data class VerificationAttempt(
    val success: Boolean = false,
    val message: String? = null,
    val user: User? = null
)
