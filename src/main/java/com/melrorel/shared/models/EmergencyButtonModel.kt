/*
 * Holds one emergency button from JSON. Every field is required and non-null except icon, which
 * may be null or absent.
 */
package com.melrorel.shared.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyButtonModel(
  @Json(name = "id")
  val id: Int,
  @Json(name = "institutionId")
  val institutionId: Int,
  @Json(name = "icon")
  val icon: String?,
  @Json(name = "name")
  val name: String,
  @Json(name = "isActive")
  val isActive: Boolean,
  @Json(name = "lastModified")
  val lastModified: String,
)
