/*
 * Reply to a temperature claim: whether it succeeded and whether it passed.
 */
package com.melrorel.shared.models

data class ClaimTemperatureResponse(
    val success: Boolean = false,
    val passed: Boolean = false
)
