/*
 * Describes one resource by id, category, title, link, phone and file name; only id is non-null.
 */
package com.melrorel.shared.models

data class Resource(
    val id: Int = 0,
    val categoryName: String? = null,
    val title: String? = null,
    val url: String? = null,
    val phone: String? = null,
    val fileName: String? = null
)
