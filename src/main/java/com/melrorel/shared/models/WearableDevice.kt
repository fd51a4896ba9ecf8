/*
 * Immutable record of a wearable's id, display name and nearby flag.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WearableDevice(val id: String, val displayName: String, val isNearby: Boolean)
