/*
 * Contact details, all nullable, plus hasBeenChecked, the only mutable field, starting false.
 */
package com.melrorel.shared.models

data class SafetyContact(
    val id: Int? = null,
    val fullName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    var hasBeenChecked: Boolean = false
)
