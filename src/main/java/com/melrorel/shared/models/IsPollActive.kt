/*
 * Holds the single required isActive flag read from a JSON object.
 */
package com.melrorel.shared.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IsPollActive(
    @Json(name = "isActive")
    val isActive: Boolean
)
