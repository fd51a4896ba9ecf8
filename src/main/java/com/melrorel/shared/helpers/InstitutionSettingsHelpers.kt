/*
 * Reads the institution settings stored as JSON in the shared preference file and derives the chat
 * flags from them. It also tells whether a secure PIN has been saved.
 */
package com.melrorel.shared.helpers

import android.content.Context

import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.R
import com.melrorel.shared.models.InstitutionSettings

/**
 * The institution settings stored by App.getInstitutionSettings, or null when none are stored.
 */
fun storedInstitutionSettings(context: Context?): InstitutionSettings? {
    // A null context gives null JSON and so null settings.
    val json = context?.let {
        it.getSharedPreferences(it.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .getString(it.getString(R.string.institution_settings), "")
    }
    // Empty or blank stored text counts as no settings.
    return if (json.isNullOrBlank()) null else Store().deserializeInstitutionSettings(json)
}

/**
 * Null when no settings are stored, which is why callers compare the result with true.
 */
fun Context?.emergencyChatEnabled(): Boolean? = storedInstitutionSettings(this)?.emergencyChat

fun Context?.nonEmergencyChatEnabled(): Boolean? = storedInstitutionSettings(this)?.tipChat

/**
 * The chat button shows when either kind of chat is allowed.
 */
fun chatButtonEnabled(context: Context): Boolean =
    context.emergencyChatEnabled() == true || context.nonEmergencyChatEnabled() == true

/**
 * False for a null context or for a missing or blank stored PIN.
 */
fun Context?.hasSecurePin(): Boolean = this != null &&
    !getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        .getString(getString(R.string.secure_pin), "").isNullOrBlank()

@JvmName("hasSecurePinOf")
fun hasSecurePin(context: Context?): Boolean = context.hasSecurePin()
