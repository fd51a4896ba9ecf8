package com.melrorel.shared.helpers

import android.content.Context

import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY

/**
 * The app's colours as "#RRGGBB": the stored institution's, else the app's own.
 */
class AppColors(context: Context?) {
    private val settings = storedInstitutionSettings(context)

    val appColorPrimary: String = settings?.hexColorPrimary ?: APP_COLOR_PRIMARY
    val appColorEmergency: String = settings?.hexColorEmergency ?: APP_COLOR_EMERGENCY
}
