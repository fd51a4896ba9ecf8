/*
 * Reads and writes Panic JSON by hand with one shared adapter per value type. fromJson collects
 * each recognised key into a nullable local, skips unknown keys, and builds Panic only after the
 * object closes, rejecting a missing or null institutionId or activationType. toJson writes every
 * key back in the same order as the options list.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PanicJsonAdapter(moshi: Moshi) : JsonAdapter<Panic>() {
    /**
     * Each key's position is the index selectName returns and must match the when branches below;
     * for example activationType is index 10 and verticalAccuracy is 13.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "lng",
        "lat", "bssid", "fullName", "email", "phone", "udid",
        "securePin", "mobileAuthToken", "activationType", "emergencyType", "horizontalAccuracy","verticalAccuracy")

    /**
     * Shared by institutionId and activationType; it is looked up for the primitive int type.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "institutionId")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "bssid")
    /**
     * Boxed Double and Float types are used for lng, lat and the two accuracy fields, which may be
     * null.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaObjectType, emptySet(), "lng")
    private val floatAdapter : JsonAdapter<Float> = moshi.adapter(Float::class.javaObjectType, emptySet(), "horizontalAccuracy")

    override fun fromJson(reader: JsonReader): Panic {
        // Every local starts null so the final checks can tell an absent required key from a
        // present one.
        var institutionId: Int? = null
        var lng: Double? = null
        var lat: Double? = null
        var bssid: String? = null
        var fullName: String? = null
        var email: String? = null
        var phone: String? = null
        var udid: String? = null
        var securePin: String? = null
        var mobileAuthToken: String? = null
        var activationType : Int? = null
        var emergencyType : String? = null
        var horizontalAccuracy : Float? = null
        var verticalAccuracy : Float? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required Int is rejected here rather than stored.
                0 -> institutionId = intAdapter.fromJson(reader)?: throw JsonDataException("Non-null value 'institutionId' was null at " + reader.path)
                // Optional fields keep a JSON null as null, the same as an absent key.
                1 -> lng = doubleAdapter.fromJson(reader)
                2 -> lat = doubleAdapter.fromJson(reader)
                3 -> bssid = stringAdapter.fromJson(reader)
                4 -> fullName = stringAdapter.fromJson(reader)
                5 -> email = stringAdapter.fromJson(reader)
                6 -> phone = stringAdapter.fromJson(reader)
                7 -> udid = stringAdapter.fromJson(reader)
                8 -> securePin = stringAdapter.fromJson(reader)
                9 -> mobileAuthToken = stringAdapter.fromJson(reader)
                10 -> activationType = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'activationType' was null at " + reader.path)
                11 -> emergencyType = stringAdapter.fromJson(reader)
                12 -> horizontalAccuracy = floatAdapter.fromJson(reader)
                13 -> verticalAccuracy = floatAdapter.fromJson(reader)
                -1 -> {
                    // selectName returns -1 for names not in options; both the name and its value
                    // are consumed so the loop stays aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Only the two Int fields are checked; every other property may be left null.
        return Panic(institutionId = institutionId ?: throw JsonDataException("Required property 'institutionId' missing at " + reader.path),
            lng = lng,
            lat = lat,
            bssid = bssid,
            fullName = fullName,
            email = email,
            phone = phone,
            udid = udid,
            securePin = securePin,
            mobileAuthToken = mobileAuthToken,
            activationType = activationType?: throw JsonDataException("Required property 'activationType' missing at " + reader.path),
            emergencyType = emergencyType,
            horizontalAccuracy = horizontalAccuracy,
            verticalAccuracy = verticalAccuracy)
    }

    override fun toJson(writer: JsonWriter, value: Panic?) {
        // A null Panic is refused; callers needing null output must wrap the adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All fourteen keys are written, nullable ones included, using the same adapters as
        // fromJson so the output can be parsed back by it.
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("lng")
        doubleAdapter.toJson(writer, value.lng)
        writer.name("lat")
        doubleAdapter.toJson(writer, value.lat)
        writer.name("bssid")
        stringAdapter.toJson(writer, value.bssid)
        writer.name("fullName")
        stringAdapter.toJson(writer, value.fullName)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.name("udid")
        stringAdapter.toJson(writer, value.udid)
        writer.name("securePin")
        stringAdapter.toJson(writer, value.securePin)
        writer.name("mobileAuthToken")
        stringAdapter.toJson(writer, value.mobileAuthToken)
        writer.name("activationType")
        intAdapter.toJson(writer, value.activationType)
        writer.name("emergencyType")
        stringAdapter.toJson(writer, value.emergencyType)
        writer.name("horizontalAccuracy")
        floatAdapter.toJson(writer, value.horizontalAccuracy)
        writer.name("verticalAccuracy")
        floatAdapter.toJson(writer, value.verticalAccuracy)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Panic)"
    }
}
