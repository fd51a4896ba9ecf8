/*
 * Converts WearableDevice to and from a JSON object with Moshi, using one String adapter for id
 * and displayName and one Boolean adapter for isNearby. Reading collects the three values in any
 * order and skips unknown keys. It throws JsonDataException if a key is missing or null. Writing
 * emits all three keys.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class WearableDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<WearableDevice>() {
  /**
   * Indices 0 to 2 from selectName follow this order and must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "displayName", "isNearby")

  /**
   * Shared by id and displayName.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isNearby")

  /**
   * For example, {"id":"a","extra":1,"displayName":"W","isNearby":true} yields WearableDevice("a",
   * "W", true) with "extra" skipped, while leaving out isNearby throws "Required property
   * 'isNearby' missing".
   */
  public override fun fromJson(reader: JsonReader): WearableDevice? {
    var id: String? = null
    var displayName: String? = null
    var isNearby: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'id' was null at ${reader.path}")
        1 -> displayName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'displayName' was null at ${reader.path}")
        2 -> isNearby = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'isNearby' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown value is skipped too, so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return WearableDevice(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        displayName = displayName ?: throw JsonDataException(
            "Required property 'displayName' missing at ${reader.path}"),
        isNearby = isNearby ?: throw JsonDataException("Required property 'isNearby' missing at ${reader.path}")
    )
  }

  /**
   * A null device is refused rather than written as JSON null; wrap with nullSafe() to allow
   * nulls.
   */
  public override fun toJson(writer: JsonWriter, value: WearableDevice?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("displayName")
    stringAdapter.toJson(writer, value.displayName)
    writer.name("isNearby")
    booleanAdapter.toJson(writer, value.isNearby)
    writer.endObject()
  }

  /**
   * Returns a fixed label naming the adapted type.
   */
  override fun toString(): String = "GeneratedJsonAdapter(WearableDevice)"
}
