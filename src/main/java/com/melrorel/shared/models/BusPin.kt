package com.melrorel.shared.models

data class BusPin(
    val routeId: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
