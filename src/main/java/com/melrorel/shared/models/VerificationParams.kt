/*
 * Device and sign-in details that Moshi turns to and from JSON through a generated adapter. Unlike
 * the other models, no field has a default, so every value must be passed. Only userId, authToken,
 * lastActivityLocation and pushToken may be null.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerificationParams(
    val type: String,
    val token: String,
    val signIn: Boolean,
    val appName: String,
    val appVersion: String,
    val userId: Int?,
    val osName: String,
    val osVersion: String,
    val deviceName: String,
    val authToken: String?,
    val lastActivityLocation: String?,
    val pushToken: String?,
    val deviceId: String,
    val bundleId: String,
    val skipDualVerification: Boolean
)
