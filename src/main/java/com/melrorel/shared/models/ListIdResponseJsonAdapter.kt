/*
 * Reads and writes ListIdResponse as a JSON object carrying one required string, listIds. Any
 * other key is skipped on read, and the string is written back under the same key.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ListIdResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ListIdResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("listIds")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "listIds")

  override fun fromJson(reader: JsonReader): ListIdResponse {
    var listIds: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // An explicit {"listIds": null} fails here, before the loop ends, whereas a missing key only
      // fails after it. A repeated listIds key keeps its last value.
      when (reader.selectName(options)) {
        0 ->
            listIds = stringAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'listIds' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // ListIdResponse declares no default for listIds, so an absent key cannot be filled in and
    // construction throws JsonDataException instead.
    val _result = ListIdResponse(
        listIds = listIds ?:
            throw JsonDataException("Required property 'listIds' missing at " + reader.path)
    )
    return _result
  }

  /**
   * A null value throws; wrap this adapter with nullSafe() to allow writing null.
   */
  override fun toJson(writer: JsonWriter, value: ListIdResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("listIds")
    stringAdapter.toJson(writer, value.listIds)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ListIdResponse").append(')') }
}
