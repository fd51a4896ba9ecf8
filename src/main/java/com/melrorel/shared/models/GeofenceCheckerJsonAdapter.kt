/*
 * Reads and writes a GeofenceChecker as a JSON object with institutionId, latitude and longitude.
 * Keys are matched by their index in options and unknown keys are skipped. The object is built
 * only after endObject, so each of the three fields must be present and non-null, or a
 * JsonDataException names the key and the path.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeofenceCheckerJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeofenceChecker>() {
  private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "latitude",
      "longitude")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "institutionId")

  /**
   * One float adapter serves both latitude and longitude. It is looked up once, when this adapter
   * is constructed.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter<Float>(Float::class.java, emptySet(),
      "latitude")

  override fun toString(): String = "GeneratedJsonAdapter(GeofenceChecker)"

  override fun fromJson(reader: JsonReader): GeofenceChecker {
    var institutionId: Int? = null
    var latitude: Float? = null
    var longitude: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0, 1 or 2 for the known keys and -1 for any other. Key order does not
      // matter, so {"latitude":1.5,"longitude":2.0,"institutionId":7} fills all three fields.
      when (reader.selectName(options)) {
        0 -> institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'institutionId' was null at ${reader.path}")
        1 -> latitude = floatAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'latitude' was null at ${reader.path}")
        2 -> longitude = floatAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'longitude' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A coordinate of 0.0 is accepted, and only null or absence fails.
    return GeofenceChecker(
        institutionId = institutionId ?: throw JsonDataException(
            "Required property 'institutionId' missing at ${reader.path}"),
        latitude = latitude ?: throw JsonDataException(
            "Required property 'latitude' missing at ${reader.path}"),
        longitude = longitude ?: throw JsonDataException(
            "Required property 'longitude' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: GeofenceChecker?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The output always has all three keys, in this order.
    writer.beginObject()
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("latitude")
    floatAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    floatAdapter.toJson(writer, value.longitude)
    writer.endObject()
  }
}
