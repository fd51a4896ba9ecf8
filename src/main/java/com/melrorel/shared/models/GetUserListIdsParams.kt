package com.melrorel.shared.models

data class GetUserListIdsParams(
    val institutionId: Int = 0
)
