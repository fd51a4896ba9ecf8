/*
 * Guest reply with a success flag and an institution id.
 */
package com.melrorel.shared.models

data class GuestResponse(
    val success: Boolean = false,
    val institutionId: Int = 0
)
