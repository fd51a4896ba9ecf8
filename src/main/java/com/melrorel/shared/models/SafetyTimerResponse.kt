/*
 * Success flag and an id, which default to false and zero.
 */
package com.melrorel.shared.models

data class SafetyTimerResponse(
    val success: Boolean = false,
    val id: Int = 0
)
