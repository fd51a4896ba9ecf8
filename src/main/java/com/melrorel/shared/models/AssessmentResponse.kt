/*
 * Outcome of an assessment: success, badge, lockout and temperature flags, privacy level and
 * expiry.
 */
package com.melrorel.shared.models

data class AssessmentResponse(
    val success: Boolean = false,
    val hasBadge: Boolean = false,
    val lockedOut: Boolean = false,
    val requiresTemperature: Boolean = false,
    val privacyLevel: String? = null,
    val expireDate: Long = 0
)
