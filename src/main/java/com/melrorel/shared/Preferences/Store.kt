/*
 * Converts institution features, institution settings and emergency button lists to and from JSON
 * strings with one shared Moshi instance that has no extra adapters. Each data kind has a
 * serialize and deserialize pair, and a serialize result is meant to be read back by the matching
 * deserialize call. Deserializers never return null: a null input, an empty input, or JSON that
 * decodes to null gives an empty list or a default InstitutionSettings.
 */
package com.melrorel.shared.Preferences

import com.melrorel.shared.models.EmergencyButtonModel
import com.melrorel.shared.models.InstitutionFeatures
import com.melrorel.shared.models.InstitutionSettings
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.io.IOException
import java.lang.reflect.ParameterizedType

/**
 * Main class used for data to be stored in the app.
 */
class Store {

    //Moshi is used to Serialize and Deserialize data.
    val moshi: Moshi = Moshi.Builder().build()

    /**
     * Store Institution Features
     */
    fun serializeInstitutionFeatures(featureList: List<InstitutionFeatures>): String {
        // MutableList::class.java is java.util.List, so this type describes
        // List<InstitutionFeatures> for Moshi. The element type is spelled out because generics
        // are erased at runtime.
        val type: ParameterizedType = Types.newParameterizedType(
            MutableList::class.java, InstitutionFeatures::class.java
        )
        return moshi.adapter<List<InstitutionFeatures>>(type).toJson(featureList)
    }

    /**
     * Get Institution Features
     */
    fun deserializeInstitutionFeatures(json: String?): MutableList<InstitutionFeatures> {
        // The empty check comes first because Moshi fails on an empty string. For example, ""
        // gives an empty mutable list and not an exception.
        return if (json == null || json == "") mutableListOf()
        else {
            val type: ParameterizedType = Types.newParameterizedType(
                MutableList::class.java, InstitutionFeatures::class.java
            )
            moshi.adapter<MutableList<InstitutionFeatures>>(type).fromJson(json)
                ?: mutableListOf()
        }
    }

    /**
     * Store InstitutionSettings
     */
    fun serializeInstitutionSettings(institutionSettings: InstitutionSettings): String {
        return moshi.adapter(InstitutionSettings::class.java).toJson(institutionSettings)
    }

    /**
     * Get InstitutionSettings
     */
    fun deserializeInstitutionSettings(json: String?): InstitutionSettings {
        // A JSON body of null makes fromJson return null, and that falls back to a
        // default-constructed InstitutionSettings.
        return if (json == null || json == "") InstitutionSettings()
        else {
            moshi.adapter(InstitutionSettings::class.java)
                .fromJson(json) ?: InstitutionSettings()
        }
    }

    /**
     * Store EmergencyButtons
     */
    fun serializeEmergencyButtons(emergencyButtons: List<EmergencyButtonModel>): String {
        val type: ParameterizedType = Types.newParameterizedType(
            MutableList::class.java, EmergencyButtonModel::class.java
        )
        return moshi.adapter<List<EmergencyButtonModel>>(type).toJson(emergencyButtons)
    }

    /**
     * Get EmergencyButton
     */
    @Throws(IOException::class)
    fun deserializeEmergencyButtons(json: String?): MutableList<EmergencyButtonModel> {
        return if (json == null || json == "") mutableListOf()
        else {
            val type: ParameterizedType = Types.newParameterizedType(
                MutableList::class.java, EmergencyButtonModel::class.java
            )
            moshi.adapter<MutableList<EmergencyButtonModel>>(type).fromJson(json)
                ?: mutableListOf()
        }
    }
}
