/*
 * Success flag with an optional message; it defaults to unsuccessful with no message.
 */
package com.melrorel.shared.models

data class RegistrationCheck(
    val success: Boolean = false,
    val message: String? = null
)
