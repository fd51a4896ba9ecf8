/*
 * Pairs a session ID with attachment IDs; the JSON key for the IDs is capitalized.
 */
package com.melrorel.shared.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PanicAttachments(
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "AttachmentIds") val attachmentIds: String
)
