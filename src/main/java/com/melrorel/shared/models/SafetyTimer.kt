/*
 * Titled timer with a duration in minutes and all contact ids packed into one string.
 */
package com.melrorel.shared.models

data class SafetyTimer(
    val id: Int = 0,
    val title: String? = null,
    val contactIds: String = "",
    val durationMinutes: Int = 0
)
