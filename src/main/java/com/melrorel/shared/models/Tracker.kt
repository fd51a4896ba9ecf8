/*
 * Holds one record of three required strings and six nullable values, which Moshi maps to and from
 * JSON under names equal to the property names.
 */
package com.melrorel.shared.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set, Moshi looks up TrackerJsonAdapter in this package instead of reading
 * the class by reflection.
 */
@JsonClass(generateAdapter = true)
data class Tracker(
    @Json(name = "sessionId")
    val sessionId: String,
    @Json(name = "lng")
    val lng: Double?,
    @Json(name = "lat")
    val lat: Double?,
    @Json(name = "bssid")
    val bssid: String?,
    @Json(name = "type")
    val type: String,
    @Json(name = "email")
    val email: String,
    @Json(name = "address")
    val address: String?,
    @Json(name = "horizontalAccuracy")
    val horizontalAccuracy: Float?,
    @Json(name = "verticalAccuracy")
    val verticalAccuracy: Float?
)
