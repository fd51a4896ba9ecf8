/*
 * Reads and writes IsPollActive as a JSON object whose single isActive key must be present and
 * non-null. Unknown keys are skipped, and writing always emits just that one key.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class IsPollActiveJsonAdapter(moshi: Moshi) : JsonAdapter<IsPollActive>() {
  private val options: JsonReader.Options = JsonReader.Options.of("isActive")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isActive")

  /**
   * Both failure cases throw JsonDataException with the reader path. A JSON null for isActive
   * fails inside the loop, and a missing key fails after endObject. For example, {"other":1} skips
   * "other" and then reports isActive as missing.
   */
  override fun fromJson(reader: JsonReader): IsPollActive {
    var isActive: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 ->
            isActive = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'isActive' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val _result = IsPollActive(
        isActive = isActive ?:
            throw JsonDataException("Required property 'isActive' missing at " + reader.path)
    )
    return _result
  }

  override fun toJson(writer: JsonWriter, value: IsPollActive?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isActive")
    booleanAdapter.toJson(writer, value.isActive)
    writer.endObject()
  }

  /**
   * 39 is only an initial capacity, and the builder grows if the text is longer.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("IsPollActive").append(')') }
}
