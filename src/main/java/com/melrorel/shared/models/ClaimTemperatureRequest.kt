/*
 * Request body carrying the code for a temperature claim.
 */
package com.melrorel.shared.models

data class ClaimTemperatureRequest(
    val code: String = ""
)
