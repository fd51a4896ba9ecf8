/*
 * A bus stop on the route given by routeId, with an optional name.
 */
package com.melrorel.shared.models

data class BusStop(
    val id: Int = 0,
    val routeId: Int = 0,
    val name: String? = null
)
