/*
 * Maps a JSON object to an EmergencyButtonModel and back. fromJson reads each known key, picks a
 * typed adapter by the key's index in options, and keeps each value in a nullable local. The model
 * is built only after the whole object has been read. A JSON null for any field but icon throws at
 * once, while a missing field throws when the model is built.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EmergencyButtonModelJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EmergencyButtonModel>() {
  /**
   * Indexes here must match the when branches in fromJson: id is 0, institutionId 1, icon 2, name
   * 3, isActive 4 and lastModified 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "institutionId", "icon",
      "name", "isActive", "lastModified")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "icon")

  /**
   * Shared by name and lastModified, which are both non-null strings.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "name")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "isActive")

  override fun toString(): String = "GeneratedJsonAdapter(EmergencyButtonModel)"

  override fun fromJson(reader: JsonReader): EmergencyButtonModel {
    // Each local starts as null, meaning not yet seen, and a key that appears twice overwrites the
    // earlier value.
    var id: Int? = null
    var institutionId: Int? = null
    var icon: String? = null
    var name: String? = null
    var isActive: Boolean? = null
    var lastModified: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'id' was null at ${reader.path}")
        1 -> institutionId = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
        // Unlike the other fields, a JSON null for icon is accepted and stored as null.
        2 -> icon = nullableStringAdapter.fromJson(reader)
        3 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'name' was null at ${reader.path}")
        4 -> isActive = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'isActive' was null at ${reader.path}")
        5 -> lastModified = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'lastModified' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipName drops the unknown key and skipValue drops its whole
          // value, nested objects included, so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The required checks run here, in argument order. For {"id":1,"extra":true}, id is read and
    // extra is skipped, then the build fails on institutionId before it checks the rest.
    return EmergencyButtonModel(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        institutionId = institutionId ?: throw JsonDataException(
            "Required property 'institutionId' missing at ${reader.path}"),
        icon = icon,
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        isActive = isActive ?: throw JsonDataException(
            "Required property 'isActive' missing at ${reader.path}"),
        lastModified = lastModified ?: throw JsonDataException(
            "Required property 'lastModified' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: EmergencyButtonModel?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields are written in declaration order, and icon goes through the nullable adapter.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, value.icon)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("isActive")
    booleanAdapter.toJson(writer, value.isActive)
    writer.name("lastModified")
    stringAdapter.toJson(writer, value.lastModified)
    writer.endObject()
  }
}
