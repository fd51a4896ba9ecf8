/*
 * Pairs a category name with an optional Resource and an integer type.
 */
package com.melrorel.shared.models

data class ResourceModel(
    val categoryName: String = "",
    val resource: Resource? = null,
    val type: Int = 0
)
