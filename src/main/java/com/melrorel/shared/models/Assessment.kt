/*
 * An assessment with an id, an optional name and its question texts.
 */
package com.melrorel.shared.models

data class Assessment(
    val id: Int = 0,
    val name: String? = null,
    val questions: List<String> = emptyList()
)
