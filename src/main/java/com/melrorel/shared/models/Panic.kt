/*
 * Carries the fields of a panic report as a Moshi JSON model, where each property reads and writes
 * the JSON key of the same name; only institutionId and activationType are required and non-null.
 */
package com.melrorel.shared.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Asks Moshi to use a generated adapter for this class.
 */
@JsonClass(generateAdapter = true)
data class Panic(
    @Json(name = "institutionId") val institutionId: Int,
    @Json(name = "lng") val lng: Double?,
    @Json(name = "lat") val lat: Double?,
    @Json(name = "bssid") val bssid: String?,
    @Json(name = "fullName") val fullName: String?,
    @Json(name = "email") val email: String?,
    @Json(name = "phone") val phone: String?,
    @Json(name = "udid") val udid: String?,
    @Json(name = "securePin") val securePin: String?,
    @Json(name = "mobileAuthToken") val mobileAuthToken: String?,
    @Json(name = "activationType") val activationType : Int,
    @Json(name = "emergencyType") val emergencyType : String?,
    @Json(name = "horizontalAccuracy") val horizontalAccuracy : Float?,
    @Json(name = "verticalAccuracy") val verticalAccuracy : Float?,
)
