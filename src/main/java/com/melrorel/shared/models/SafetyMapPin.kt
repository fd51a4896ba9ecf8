/*
 * Same shape as PointOfInterest: an id, an optional name and coordinates.
 */
package com.melrorel.shared.models

data class SafetyMapPin(
    val id: Int = 0,
    val name: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
