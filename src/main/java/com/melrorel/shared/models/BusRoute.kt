/*
 * A bus route with a numeric id and an optional name.
 */
package com.melrorel.shared.models

data class BusRoute(
    val id: Int = 0,
    val name: String? = null
)
