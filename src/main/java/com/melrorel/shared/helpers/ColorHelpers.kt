package com.melrorel.shared.helpers

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

import androidx.core.graphics.ColorUtils

/**
 * percent 0 keeps the colour, 100 gives white.
 */
fun Int.lightenColorBy(percent: Float): Int = ColorUtils.blendARGB(this, Color.WHITE, percent / 100f)

/**
 * percent 0 keeps the colour, 100 gives black.
 */
fun Int.darkenColorBy(percent: Float): Int = ColorUtils.blendARGB(this, Color.BLACK, percent / 100f)

/**
 * A light grey with a trace of the colour, for screen backgrounds.
 */
fun Int.getOffsetGrey(): Int = ColorUtils.blendARGB(this, Color.rgb(242, 242, 242), 0.92f)

/**
 * alpha 0 (clear) to 255 (opaque).
 */
fun Int.withTransparency(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha)

@JvmName("lightenColor")
fun lightenColorBy(color: Int, percent: Float): Int = color.lightenColorBy(percent)

@JvmName("darkenColor")
fun darkenColorBy(color: Int, percent: Float): Int = color.darkenColorBy(percent)

@JvmName("offsetGrey")
fun getOffsetGrey(color: Int): Int = color.getOffsetGrey()

@JvmName("transparentColor")
fun withTransparency(color: Int, alpha: Int): Int = color.withTransparency(alpha)

fun dpToPixels(context: Context?, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context?.resources?.displayMetrics).toInt()

/**
 * Icon names an institution may set on a tile ("fa-phone"), with the text the tile shows for each,
 * the same plain labels as the app's fa_* strings.
 */
fun getFaMap(): Map<String, String> = mapOf(
    "fa-phone" to "Phone",
    "fa-globe" to "Web",
    "fa-bus" to "Bus",
    "fa-map" to "Map",
    "fa-map-pin" to "Pin",
    "fa-eye" to "Tip",
    "fa-folder" to "Folder",
    "fa-stopwatch" to "Timer",
    "fa-key" to "Key"
)
