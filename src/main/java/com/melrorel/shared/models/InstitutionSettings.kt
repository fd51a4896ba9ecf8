/*
 * Holds one institution's chat toggles, brand colors, phone numbers and identity, with defaults
 * that give a guest configuration when fields are missing.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter uses these constructor defaults for any JSON key absent from the
 * input. The var fields can be changed after parsing, and institutionContactNumbers starts as an
 * empty list unless the JSON sets it to null.
 */
@JsonClass(generateAdapter = true)
data class InstitutionSettings(
        val counselorChat: Boolean = false,
        val emergencyChat: Boolean = false,
        val tipChat: Boolean = false,
        val headerLogo: String? = null,
        val hexColorEmergency: String = "#ff0000",
        val hexColorPrimary: String = "#0000ff",
        val hexColorHeader: String? = null,
        val localEmergencyNumber: String? = "911",
        val localAssistFallbackNumber: String? = null,
        val colorStyleInverted: Boolean = false,
        val institutionId: Int = 0,
        val institutionName: String = "Guest Institute",
        val emergencySliderEnabled: Boolean = true,
        val emergencyButtonsEnabled: Boolean = false,
        var isSelectedForRegistration: Boolean = false,
        var liveVideoEnabled: Boolean = false,
        var institutionContactName: String? = null,
        var institutionContactNumbers: List<String>? = mutableListOf(),
        var directTo911: Boolean = false
)
