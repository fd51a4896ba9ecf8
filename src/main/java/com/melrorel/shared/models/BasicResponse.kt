/*
 * A generic API reply holding a success flag and an optional message.
 */
package com.melrorel.shared.models

data class BasicResponse(
    val success: Boolean = false,
    val message: String? = null
)
