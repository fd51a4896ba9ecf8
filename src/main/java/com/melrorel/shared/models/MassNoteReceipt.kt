package com.melrorel.shared.models

data class MassNoteReceipt(
    val sendNotificationId: Int = 0
)
