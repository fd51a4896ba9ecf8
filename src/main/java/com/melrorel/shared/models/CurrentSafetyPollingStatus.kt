/*
 * Safety polling status, with a Moshi adapter generated at compile time.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentSafetyPollingStatus(
    val status: String
)
