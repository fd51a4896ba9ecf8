/*
 * Holds one emergency button record as read from or written to JSON; all nine fields are non-null
 * and have no defaults, so each one must be present when it is built.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyButtonModel(
    @Json(name = "id")
    val id: Int,
    @Json(name = "institutionId")
    val institutionId: Int,
    @Json(name = "icon")
    val icon: String,
    @Json(name = "key")
    val key: String,
    @Json(name = "name")
    val name: String,
    @Json(name = "verb")
    val verb: String,
    @Json(name = "arguments")
    val arguments: String,
    @Json(name = "isActive")
    val isActive: Boolean,
    @Json(name = "lastModified")
    val lastModified: String
)
