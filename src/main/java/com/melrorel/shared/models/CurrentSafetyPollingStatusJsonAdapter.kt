/*
 * Converts between a JSON object holding one "status" string and a CurrentSafetyPollingStatus. It
 * matches keys by their index in options, skips any other key, and keeps the last value if
 * "status" repeats. A JSON null for status throws at once, and a missing status throws after the
 * object is closed. Writing always emits the single "status" key.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CurrentSafetyPollingStatusJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CurrentSafetyPollingStatus>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "status")

  override fun toString(): String = "GeneratedJsonAdapter(CurrentSafetyPollingStatus)"

  override fun fromJson(reader: JsonReader): CurrentSafetyPollingStatus {
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'status' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing check runs only after endObject, so an input of {} is read to its end before it
    // fails.
    return CurrentSafetyPollingStatus(
        status = status ?: throw JsonDataException(
            "Required property 'status' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: CurrentSafetyPollingStatus?) {
    // A null value is rejected here, so callers that need null output must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
