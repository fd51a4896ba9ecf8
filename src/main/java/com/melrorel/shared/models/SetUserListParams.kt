package com.melrorel.shared.models

data class SetUserListParams(
    val institutionId: Int = 0,
    val listIds: String = ""
)
