package com.melrorel.shared.models

data class AttachmentResponse(
    val success: Boolean = false,
    val attachmentIds: String? = null
)
