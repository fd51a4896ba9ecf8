package com.melrorel.shared.models

data class ProfilePicUploadResponse(
    val success: Boolean = false,
    val url: String? = null
)
