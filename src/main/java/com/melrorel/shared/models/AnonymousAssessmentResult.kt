package com.melrorel.shared.models

data class AnonymousAssessmentResult(
    val institutionId: Int = 0,
    val assessmentId: Int = 0,
    val answers: List<Boolean> = emptyList()
)
