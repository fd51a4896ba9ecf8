/*
 * Wraps a single institutionId, which defaults to zero when not given.
 */
package com.melrorel.shared.models

data class RequestAppParams(
    val institutionId: Int = 0
)
