/*
 * Reads and writes PanicAttachments JSON by hand: fromJson scans the object's keys into local
 * variables and builds the model at the end, while toJson writes both keys back in a fixed order.
 * Both properties must be present and non-null.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PanicAttachmentsJsonAdapter(moshi: Moshi) : JsonAdapter<PanicAttachments>() {
    /**
     * Key order sets the indexes returned by selectName: 0 is sessionId, 1 is the capitalized
     * AttachmentIds.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "AttachmentIds")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "sessionId")

    override fun fromJson(reader: JsonReader): PanicAttachments {
        var sessionId: String? = null
        var AttachmentIds: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null fails here at once, before the missing-key check below.
                0 -> sessionId = nullableStringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'sessionId' was null at " + reader.path
                )

                1 -> AttachmentIds = nullableStringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'attachmentIds' was null at " + reader.path
                )

                -1 -> {
                    // Unknown keys and their values are skipped, so extra fields don't break
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key absent from the object leaves its variable null and throws here.
        return PanicAttachments(
            sessionId = sessionId ?: throw JsonDataException(
                "Required property 'sessionId' missing at " + reader.path
            ), attachmentIds = AttachmentIds ?: throw JsonDataException(
                "Required property 'attachmentIds' missing at " + reader.path
            )
        )
    }

    override fun toJson(writer: JsonWriter, value: PanicAttachments?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        nullableStringAdapter.toJson(writer, value.sessionId)
        // Writes the capitalized key so the output parses back through fromJson.
        writer.name("AttachmentIds")
        nullableStringAdapter.toJson(writer, value.attachmentIds)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PanicAttachments)"
}
