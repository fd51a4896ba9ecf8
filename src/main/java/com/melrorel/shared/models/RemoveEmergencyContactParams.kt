/*
 * Wraps a single integer id, which defaults to zero when not given.
 */
package com.melrorel.shared.models

data class RemoveEmergencyContactParams(
    val id: Int = 0
)
