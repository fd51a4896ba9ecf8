/*
 * Converts Tracker to and from a JSON object, handing each value to one of four per-type adapters
 * built once from the Moshi instance. fromJson accepts names in any order, matches them by index
 * against a fixed name list, and keeps the values in nullable locals. Only after the object closes
 * does it build the Tracker, and it fails if sessionId, type or email was absent. toJson writes
 * all nine names in one fixed order and rejects a null Tracker.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TrackerJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Tracker>() {
    /**
     * Each name's position here is the index selectName returns, so this order must match the
     * numbered branches in fromJson, or values land in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "sessionId", "lng", "lat", "bssid", "type", "email", "address", "horizontalAccuracy",
        "verticalAccuracy"
    )

    /**
     * Shared by sessionId, type and email even though it is labelled sessionId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "sessionId")

    /**
     * javaObjectType gives the boxed Double, so the adapter can yield null; lng and lat share it.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "lng")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "bssid")

    /**
     * The boxed Float allows null and serves both accuracy fields.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> =
        moshi.adapter(Float::class.javaObjectType, emptySet(), "horizontalAccuracy")

    override fun fromJson(reader: JsonReader): Tracker {
        // A null local means the name has not been seen yet. A repeated name overwrites the
        // earlier value, so the last occurrence wins.
        var sessionId: String? = null
        var lng: Double? = null
        var lat: Double? = null
        var bssid: String? = null
        var type: String? = null
        var email: String? = null
        var address: String? = null
        var horizontalAccuracy: Float? = null
        var verticalAccuracy: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Any name not in options returns -1, e.g. an extra "speed" field takes the skip
            // branch.
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once, and the message
                // carries the reader's path.
                0 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'sessionId' was null at " + reader.path)
                // A JSON null here leaves the local null, the same result as an absent field.
                1 -> lng = nullableDoubleAdapter.fromJson(reader)
                2 -> lat = nullableDoubleAdapter.fromJson(reader)
                3 -> bssid = nullableStringAdapter.fromJson(reader)
                4 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'type' was null at " + reader.path)
                5 -> email = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'email' was null at " + reader.path)
                6 -> address = nullableStringAdapter.fromJson(reader)
                7 -> horizontalAccuracy = nullableFloatAdapter.fromJson(reader)
                8 -> verticalAccuracy = nullableFloatAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and the value are both skipped, so unknown fields, nested objects
                    // included, are ignored rather than failing.
                    reader.skipValue()
                }
            }
        }
        // The missing-field checks run after the object is closed, so their path names the
        // enclosing object rather than a field.
        reader.endObject()
        return Tracker(
            sessionId = sessionId ?: throw JsonDataException(
                "Required property 'sessionId' missing at " + reader.path),
            lng = lng,
            lat = lat,
            bssid = bssid,
            type = type ?: throw JsonDataException("Required property 'type' missing at " + reader.path),
            email = email ?: throw JsonDataException("Required property 'email' missing at " + reader.path),
            address = address,
            horizontalAccuracy = horizontalAccuracy,
            verticalAccuracy = verticalAccuracy
        )
    }

    /**
     * Output order is fixed whatever the input order was. Null optional values go through writer
     * null handling, so they are written or dropped according to the writer's serializeNulls
     * setting.
     */
    override fun toJson(writer: JsonWriter, value: Tracker?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("lng")
        nullableDoubleAdapter.toJson(writer, value.lng)
        writer.name("lat")
        nullableDoubleAdapter.toJson(writer, value.lat)
        writer.name("bssid")
        nullableStringAdapter.toJson(writer, value.bssid)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("horizontalAccuracy")
        nullableFloatAdapter.toJson(writer, value.horizontalAccuracy)
        writer.name("verticalAccuracy")
        nullableFloatAdapter.toJson(writer, value.verticalAccuracy)
        writer.endObject()
    }

    /**
     * Gives a readable name, e.g. GeneratedJsonAdapter(Tracker); 32 is only the builder's starting
     * capacity.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(")
        append("Tracker")
        append(')')
    }
}
