/*
 * Holds a category's id, its name and an optional icon.
 */
package com.melrorel.shared.models

data class TipCategory(
    val id: Int,
    val name: String,
    val icon: String?
)
