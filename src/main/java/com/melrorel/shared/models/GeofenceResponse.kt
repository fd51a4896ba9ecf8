package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceResponse(
  val success: Boolean,
)
