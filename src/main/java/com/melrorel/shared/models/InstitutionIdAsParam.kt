package com.melrorel.shared.models

data class InstitutionIdAsParam(
    val institutionId: Int = 0
)
