package com.melrorel.shared.models

data class NotificationList(
    val id: Int = 0,
    val name: String? = null
)
