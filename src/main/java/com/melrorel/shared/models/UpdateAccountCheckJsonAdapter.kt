/*
 * Converts UpdateAccountCheck to and from a flat JSON object of six booleans, using one Boolean
 * adapter for every field. fromJson gathers the values by index into nullable locals, so a missing
 * flag can be told apart from false. It builds the object only after the JSON object ends, and a
 * null or absent flag of any one of the six fails the read. toJson writes the six flags in a fixed
 * order and rejects a null value.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UpdateAccountCheckJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UpdateAccountCheck>() {
    /**
     * Positions 0 to 5 here must match the numbered branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "success", "nameChanged", "emailChanged", "phoneChanged", "verifyEmail", "verifyPhone"
    )

    /**
     * Shared by all six flags. It reads only JSON true or false, so a quoted "true" is not
     * accepted as a boolean.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "success")

    override fun fromJson(reader: JsonReader): UpdateAccountCheck {
        // Every local starts null, meaning "not seen", which keeps absence distinct from a real
        // false.
        var success: Boolean? = null
        var nameChanged: Boolean? = null
        var emailChanged: Boolean? = null
        var phoneChanged: Boolean? = null
        var verifyEmail: Boolean? = null
        var verifyPhone: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives -1 for unknown names. When a name repeats, its last value wins.
            when (reader.selectName(options)) {
                0 -> success = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'success' was null at " + reader.path)
                1 -> nameChanged = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'nameChanged' was null at " + reader.path)
                2 -> emailChanged = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'emailChanged' was null at " + reader.path)
                3 -> phoneChanged = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'phoneChanged' was null at " + reader.path)
                4 -> verifyEmail = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'verifyEmail' was null at " + reader.path)
                5 -> verifyPhone = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'verifyPhone' was null at " + reader.path)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader aligned on the next
                    // field.
                    reader.skipValue()
                }
            }
        }
        // The checks run in argument order, e.g. an object holding only success and nameChanged
        // fails on emailChanged first.
        reader.endObject()
        return UpdateAccountCheck(
            success = success ?: throw JsonDataException(
                    "Required property 'success' missing at " + reader.path),
            nameChanged = nameChanged ?: throw JsonDataException(
                    "Required property 'nameChanged' missing at " + reader.path),
            emailChanged = emailChanged ?: throw JsonDataException(
                    "Required property 'emailChanged' missing at " + reader.path),
            phoneChanged = phoneChanged ?: throw JsonDataException(
                    "Required property 'phoneChanged' missing at " + reader.path),
            verifyEmail = verifyEmail ?: throw JsonDataException(
                    "Required property 'verifyEmail' missing at " + reader.path),
            verifyPhone = verifyPhone ?: throw JsonDataException(
                    "Required property 'verifyPhone' missing at " + reader.path)
        )
    }

    /**
     * Writes every flag whatever its value, because none of the six can be null.
     */
    override fun toJson(writer: JsonWriter, value: UpdateAccountCheck?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("nameChanged")
        booleanAdapter.toJson(writer, value.nameChanged)
        writer.name("emailChanged")
        booleanAdapter.toJson(writer, value.emailChanged)
        writer.name("phoneChanged")
        booleanAdapter.toJson(writer, value.phoneChanged)
        writer.name("verifyEmail")
        booleanAdapter.toJson(writer, value.verifyEmail)
        writer.name("verifyPhone")
        booleanAdapter.toJson(writer, value.verifyPhone)
        writer.endObject()
    }

    /**
     * Produces GeneratedJsonAdapter(UpdateAccountCheck), with 32 as the builder's starting
     * capacity.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(")
        append("UpdateAccountCheck")
        append(')')
    }
}
