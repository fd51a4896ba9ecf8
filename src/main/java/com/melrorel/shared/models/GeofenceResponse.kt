/*
 * Holds only a success flag and, unlike the other models here, has no JsonClass annotation.
 */
package com.melrorel.shared.models

data class GeofenceResponse(
  val success: Boolean,
)
