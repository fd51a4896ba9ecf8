/*
 * Registration confirmation body; VerificationActivity puts the entered pin in token.
 */
package com.melrorel.shared.models

data class ConfirmRegistrationParams(
    val token: String = "",
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val institutionId: Int = 0
)
