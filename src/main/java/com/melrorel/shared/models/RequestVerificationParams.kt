/*
 * Phone defaults to an empty string, while the email may be null.
 */
package com.melrorel.shared.models

data class RequestVerificationParams(
    val phone: String = "",
    val email: String? = null
)
