/*
 * Assessment answers as Booleans for assessmentId, with a valid flag.
 */
package com.melrorel.shared.models

data class AssessmentResult(
    val assessmentId: Int = 0,
    val answers: List<Boolean> = emptyList(),
    val valid: Boolean = false
)
