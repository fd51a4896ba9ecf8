/*
 * Six required, non-null boolean flags, read and written by Moshi under their property names.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateAccountCheck(
    val success: Boolean,
    val nameChanged: Boolean,
    val emailChanged: Boolean,
    val phoneChanged: Boolean,
    val verifyEmail: Boolean,
    val verifyPhone: Boolean
)
