/*
 * Account record: name, email, phone and institution default to empty or zero, while uuid, auth
 * token and picture URL may be null.
 */
package com.melrorel.shared.models

data class User(
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val institutionId: Int = 0,
    val id: Int = 0,
    val uuid: String? = null,
    val mobileAuthToken: String? = null,
    val profilePicUrl: String? = null
)
