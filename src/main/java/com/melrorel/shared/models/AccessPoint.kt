package com.melrorel.shared.models

data class AccessPoint(
    val id: Int = 0,
    val bssid: String? = null,
    val name: String? = null
)
