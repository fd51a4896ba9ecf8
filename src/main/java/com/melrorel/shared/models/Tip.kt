/*
 * Holds one tip submission as an immutable record: sender details, optional coordinates, message,
 * attachments and category. Only latitude and longitude may be null.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonClass

/**
 * Makes Moshi use TipJsonAdapter for this class.
 */
@JsonClass(generateAdapter = true)
public data class Tip public constructor(
    public val fullName: String,
    public val email: String,
    public val phone: String,
    public val userId: Int,
    public val institutionId: Int,
    public val latitude: Double?,
    public val longitude: Double?,
    public val bssid: String,
    public val message: String,
    public val attachmentIds: String,
    public val categoryId: Int,
    public val categoryName: String,
    public val anonymous: Boolean,
    public val hasLocation: Boolean,
    public val mobileAuthToken: String,
)
