/*
 * Converts EmergencyButtonModel to and from JSON objects using Moshi. The constructor looks up one
 * Int, one String and one Boolean adapter once, and both directions reuse them for all nine
 * fields. Reading gathers values into nullable locals in whatever key order the input uses. It
 * builds the model only after the object closes, so a field that is null or absent ends with
 * JsonDataException. Writing emits all nine names in declaration order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EmergencyButtonModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EmergencyButtonModel>() {
  /**
   * selectName returns an index into this list, so its order must match the when branches 0 to 8
   * in fromJson; reordering either side would store values in the wrong field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "institutionId", "icon", "key", "name", "verb", "arguments", "isActive", "lastModified")

  /**
   * A single adapter serves both id and institutionId, even though it is looked up under the name
   * id.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "id")

  /**
   * Shared by icon, key, name, verb, arguments and lastModified.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "icon")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isActive")

  override fun fromJson(reader: JsonReader): EmergencyButtonModel {
    var id: Int? = null
    var institutionId: Int? = null
    var icon: String? = null
    var key: String? = null
    var name: String? = null
    var verb: String? = null
    var arguments: String? = null
    var isActive: Boolean? = null
    var lastModified: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options; -1 means no match.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key such as "color" is dropped together with its whole value, including any
          // nested object or array.
          reader.skipValue()
        }
        // An explicit JSON null fails right away, while an absent key is caught only after the
        // loop; a repeated key simply overwrites the earlier value.
        0 -> id = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        1 -> institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
        2 -> icon = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'icon' was null at ${reader.path}")
        3 -> key = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'key' was null at ${reader.path}")
        4 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
        5 -> verb = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'verb' was null at ${reader.path}")
        6 -> arguments = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'arguments' was null at ${reader.path}")
        7 -> isActive = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isActive' was null at ${reader.path}")
        8 -> lastModified = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'lastModified' was null at ${reader.path}")
      }
    }
    reader.endObject()
    // Absent keys are reported in declaration order, e.g. for {"id":1} the first failure names
    // institutionId.
    return EmergencyButtonModel(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        institutionId = institutionId ?: throw JsonDataException("Required property 'institutionId' missing at ${reader.path}"),
        icon = icon ?: throw JsonDataException("Required property 'icon' missing at ${reader.path}"),
        key = key ?: throw JsonDataException("Required property 'key' missing at ${reader.path}"),
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        verb = verb ?: throw JsonDataException("Required property 'verb' missing at ${reader.path}"),
        arguments = arguments ?: throw JsonDataException("Required property 'arguments' missing at ${reader.path}"),
        isActive = isActive ?: throw JsonDataException("Required property 'isActive' missing at ${reader.path}"),
        lastModified = lastModified ?: throw JsonDataException("Required property 'lastModified' missing at ${reader.path}")
    )
  }

  /**
   * Every field is always written, with isActive as a JSON boolean; none are skipped, since the
   * model holds no nulls.
   */
  override fun toJson(writer: JsonWriter, value: EmergencyButtonModel?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("icon")
    stringAdapter.toJson(writer, value.icon)
    writer.name("key")
    stringAdapter.toJson(writer, value.key)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("verb")
    stringAdapter.toJson(writer, value.verb)
    writer.name("arguments")
    stringAdapter.toJson(writer, value.arguments)
    writer.name("isActive")
    booleanAdapter.toJson(writer, value.isActive)
    writer.name("lastModified")
    stringAdapter.toJson(writer, value.lastModified)
    writer.endObject()
  }

  /**
   * 46 is only an initial buffer capacity; the returned text is
   * GeneratedJsonAdapter(EmergencyButtonModel).
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("EmergencyButtonModel").append(')')
    }
}
