/*
 * Converts a Tip to and from a JSON object with Moshi. At construction it fetches four delegate
 * adapters from one Moshi instance, for the String, Int, nullable Double and Boolean properties.
 * fromJson matches each incoming name against a prebuilt options table and gathers values into
 * nullable locals. It builds the Tip only after the object closes. toJson writes every property
 * back under the same names. Neither direction accepts null for required data: fromJson rejects
 * missing or null required values, and toJson rejects a null Tip.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * The Moshi instance is used only while the fields below are initialised, to look up the delegate
 * adapters; no reference to it is kept.
 */
public class TipJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Tip>() {
    /**
     * selectName returns a matched name's position in this list, so this order must stay in step
     * with the numbered branches in fromJson. A new property needs a name appended here and a
     * branch with the matching index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fullName",
            "email", "phone", "userId", "institutionId", "latitude", "longitude", "bssid",
            "message", "attachmentIds", "categoryId", "categoryName", "anonymous", "hasLocation",
            "mobileAuthToken")

    /**
     * One adapter serves all eight String properties; the trailing name only labels the lookup.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "fullName")

    /**
     * Looked up with the primitive int type and shared by userId, institutionId and categoryId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "userId")

    /**
     * Uses the boxed Double type so latitude and longitude can be read and written as JSON null.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "latitude")

    /**
     * Primitive boolean adapter shared by anonymous and hasLocation.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "anonymous")

    /**
     * Keys may arrive in any order, and a repeated key keeps its last value. For example, with
     * {"fullName":"A","extra":1,...} branch 0 sets fullName and branch -1 discards "extra".
     */
    public override fun fromJson(reader: JsonReader): Tip {
        // Null here means the key has not been seen yet. The checks after the loop turn a
        // still-null required local into a missing-property error.
        var fullName: String? = null
        var email: String? = null
        var phone: String? = null
        var userId: Int? = null
        var institutionId: Int? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var bssid: String? = null
        var message: String? = null
        var attachmentIds: String? = null
        var categoryId: Int? = null
        var categoryName: String? = null
        var anonymous: Boolean? = null
        var hasLocation: Boolean? = null
        var mobileAuthToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required property fails at once, before the rest of
                // the object is read. For example, {"fullName":null} throws with the reader's
                // current path.
                0 -> fullName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'fullName' was null at ${reader.path}")

                1 -> email = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'email' was null at ${reader.path}")

                2 -> phone = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'phone' was null at ${reader.path}")

                3 -> userId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'userId' was null at ${reader.path}")

                4 -> institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'institutionId' was null at ${reader.path}")

                // Neither coordinate fails on JSON null, so a null value and an absent key both
                // leave the coordinate null.
                5 -> latitude = nullableDoubleAdapter.fromJson(reader)
                6 -> longitude = nullableDoubleAdapter.fromJson(reader)
                7 -> bssid = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'bssid' was null at ${reader.path}")

                8 -> message = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'message' was null at ${reader.path}")

                9 -> attachmentIds = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'attachmentIds' was null at ${reader.path}")

                10 -> categoryId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'categoryId' was null at ${reader.path}")

                11 -> categoryName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'categoryName' was null at ${reader.path}")

                12 -> anonymous = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'anonymous' was null at ${reader.path}")

                13 -> hasLocation = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'hasLocation' was null at ${reader.path}")

                14 -> mobileAuthToken = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'mobileAuthToken' was null at ${reader.path}")

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName must run first because the reader sits on the name. skipValue then
                    // discards the value, whether it is a scalar, an array or a nested object.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before validation, so a successful read leaves the reader
        // just past this object.
        reader.endObject()
        // Every required property that never appeared throws here. The checks run in argument
        // order, so only the first missing one is reported. For example, an object holding every
        // key except mobileAuthToken is read in full and then fails on the final check.
        return Tip(
            fullName = fullName ?: throw JsonDataException(
                    "Required property 'fullName' missing at ${reader.path}"),
            email = email ?: throw JsonDataException(
                    "Required property 'email' missing at ${reader.path}"),
            phone = phone ?: throw JsonDataException(
                    "Required property 'phone' missing at ${reader.path}"),
            userId = userId ?: throw JsonDataException(
                    "Required property 'userId' missing at ${reader.path}"),
            institutionId = institutionId ?: throw JsonDataException(
                    "Required property 'institutionId' missing at ${reader.path}"),
            latitude = latitude,
            longitude = longitude,
            bssid = bssid ?: throw JsonDataException(
                    "Required property 'bssid' missing at ${reader.path}"),
            message = message ?: throw JsonDataException(
                    "Required property 'message' missing at ${reader.path}"),
            attachmentIds = attachmentIds ?: throw JsonDataException(
                    "Required property 'attachmentIds' missing at ${reader.path}"),
            categoryId = categoryId ?: throw JsonDataException(
                    "Required property 'categoryId' missing at ${reader.path}"),
            categoryName = categoryName ?: throw JsonDataException(
                    "Required property 'categoryName' missing at ${reader.path}"),
            anonymous = anonymous ?: throw JsonDataException(
                    "Required property 'anonymous' missing at ${reader.path}"),
            hasLocation = hasLocation ?: throw JsonDataException(
                    "Required property 'hasLocation' missing at ${reader.path}"),
            mobileAuthToken = mobileAuthToken ?: throw JsonDataException(
                    "Required property 'mobileAuthToken' missing at ${reader.path}")
        )
    }

    /**
     * Writes all fifteen properties in the same fixed order as the options list.
     */
    public override fun toJson(writer: JsonWriter, value: Tip?) {
        if (value == null) {
            // Rejects a null Tip; wrapping this adapter with Moshi's nullSafe() lets null be
            // written as JSON null instead.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fullName")
        stringAdapter.toJson(writer, value.fullName)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.name("userId")
        intAdapter.toJson(writer, value.userId)
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("latitude")
        // Unless the writer is set to serialize nulls, a null coordinate drops its key entirely,
        // and fromJson reads that absence back as null.
        nullableDoubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value.longitude)
        writer.name("bssid")
        stringAdapter.toJson(writer, value.bssid)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("attachmentIds")
        stringAdapter.toJson(writer, value.attachmentIds)
        writer.name("categoryId")
        intAdapter.toJson(writer, value.categoryId)
        writer.name("categoryName")
        stringAdapter.toJson(writer, value.categoryName)
        writer.name("anonymous")
        booleanAdapter.toJson(writer, value.anonymous)
        writer.name("hasLocation")
        booleanAdapter.toJson(writer, value.hasLocation)
        writer.name("mobileAuthToken")
        stringAdapter.toJson(writer, value.mobileAuthToken)
        writer.endObject()
    }

    /**
     * Returns the fixed text GeneratedJsonAdapter(Tip); 32 is only the builder's starting
     * capacity.
     */
    public override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("Tip").append(')')
    }
}
