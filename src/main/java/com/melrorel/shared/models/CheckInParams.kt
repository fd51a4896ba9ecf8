/*
 * Device check-in request: bundle id, auth and push tokens, app and OS versions, device name,
 * languages and institution.
 */
package com.melrorel.shared.models

data class CheckInParams(
    val bundleId: String = "",
    val mobileAuthToken: String = "",
    val pushToken: String = "",
    val appVersion: String = "",
    val osVersion: String = "",
    val deviceName: String? = null,
    val languageCodes: List<String> = emptyList(),
    val institutionId: Int = 0
)
