/*
 * Feature tile data; invertedTileColor sits outside the constructor, so it is left out of equals
 * and copy and changes only through setInvertedTileColor.
 */
package com.melrorel.shared.models

data class InstitutionFeatures(
    val feature: String = "",
    val label: String = "",
    val icon: String? = null,
    val phone: String? = null,
    val url: String? = null
) {
    var invertedTileColor: Boolean = false
        private set

    fun setInvertedTileColor(inverted: Boolean) {
        invertedTileColor = inverted
    }
}
