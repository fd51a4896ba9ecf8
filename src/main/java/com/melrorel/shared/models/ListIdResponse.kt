/*
 * Wraps one required listIds string that is carried in a JSON object.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListIdResponse(
    val listIds: String
)
