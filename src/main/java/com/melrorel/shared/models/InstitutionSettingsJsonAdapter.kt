/*
 * Converts InstitutionSettings to and from a JSON object with Moshi, using one delegate adapter
 * per value type. Reading matches each key against a fixed name table, stores the value in a
 * local, and then builds the result. Any absent key is filled from a default-constructed
 * InstitutionSettings. Keys with non-null types reject an explicit JSON null, while nullable keys
 * keep a flag so an explicit null stays null instead of falling back to the default. Writing emits
 * all nineteen names in one fixed order.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The Moshi instance is used only to look up the delegate adapters once, at construction; no parse
 * state is kept between calls.
 */
class InstitutionSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<InstitutionSettings>() {
  /**
   * selectName returns a key's position in this list, so the order here must match the numbered
   * branches in fromJson. Adding, removing or reordering a name means renumbering those branches.
   * For example, "institutionId" is at position 10 and is handled by branch 10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("counselorChat",
      "emergencyChat", "tipChat", "headerLogo", "hexColorEmergency", "hexColorPrimary",
      "hexColorHeader", "localEmergencyNumber", "localAssistFallbackNumber", "colorStyleInverted",
      "institutionId", "institutionName", "emergencySliderEnabled", "emergencyButtonsEnabled",
      "isSelectedForRegistration", "liveVideoEnabled", "institutionContactName",
      "institutionContactNumbers", "directTo911")

  /**
   * One adapter serves all nine boolean keys, for both reading and writing.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "counselorChat")

  /**
   * Used for the five string keys whose values may be null; their results are stored as read, with
   * no null check.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "headerLogo")

  /**
   * Used for hexColorEmergency, hexColorPrimary and institutionName; fromJson turns a null result
   * into a JsonDataException.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "hexColorEmergency")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "institutionId")

  /**
   * Handles institutionContactNumbers as a List of String, and the list itself may be null.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "institutionContactNumbers")

  /**
   * Walks the object once and accepts keys in any order. A key that appears twice overwrites its
   * earlier value, so the last occurrence wins.
   */
  override fun fromJson(reader: JsonReader): InstitutionSettings {
    // Each local stays null until its key is read. For non-null properties, null here therefore
    // means absent, because an explicit JSON null throws before assignment.
    var counselorChat: Boolean? = null
    var emergencyChat: Boolean? = null
    var tipChat: Boolean? = null
    var headerLogo: String? = null
    // The Set flag separates an absent key from an explicit null, since both leave headerLogo
    // null; every nullable property follows the same pattern.
    var headerLogoSet = false
    var hexColorEmergency: String? = null
    var hexColorPrimary: String? = null
    var hexColorHeader: String? = null
    var hexColorHeaderSet = false
    var localEmergencyNumber: String? = null
    var localEmergencyNumberSet = false
    var localAssistFallbackNumber: String? = null
    var localAssistFallbackNumberSet = false
    var colorStyleInverted: Boolean? = null
    var institutionId: Int? = null
    var institutionName: String? = null
    var emergencySliderEnabled: Boolean? = null
    var emergencyButtonsEnabled: Boolean? = null
    var isSelectedForRegistration: Boolean? = null
    var liveVideoEnabled: Boolean? = null
    var institutionContactName: String? = null
    var institutionContactNameSet = false
    var institutionContactNumbers: List<String>? = null
    var institutionContactNumbersSet = false
    var directTo911: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A result of -1 means the name is not in options.
      when (reader.selectName(options)) {
        0 ->
            counselorChat = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'counselorChat' was null at " + reader.path)
        1 ->
            emergencyChat = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'emergencyChat' was null at " + reader.path)
        2 ->
            tipChat = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'tipChat' was null at " + reader.path)
        // There is no null check here: an explicit null is stored and the flag marks the key as
        // seen, so the default is not applied. For example, {"headerLogo":null} gives headerLogo =
        // null, while {} gives the default's headerLogo.
        3 -> {
            headerLogo = nullableStringAdapter.fromJson(reader)
            headerLogoSet = true
        }
        4 ->
            hexColorEmergency = stringAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'hexColorEmergency' was null at " +
                    reader.path)
        5 ->
            hexColorPrimary = stringAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'hexColorPrimary' was null at " +
                    reader.path)
        6 -> {
            hexColorHeader = nullableStringAdapter.fromJson(reader)
            hexColorHeaderSet = true
        }
        7 -> {
            localEmergencyNumber = nullableStringAdapter.fromJson(reader)
            localEmergencyNumberSet = true
        }
        8 -> {
            localAssistFallbackNumber = nullableStringAdapter.fromJson(reader)
            localAssistFallbackNumberSet = true
        }
        9 ->
            colorStyleInverted = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'colorStyleInverted' was null at " +
                    reader.path)
        10 ->
            institutionId = intAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'institutionId' was null at " + reader.path)
        11 ->
            institutionName = stringAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'institutionName' was null at " +
                    reader.path)
        12 ->
            emergencySliderEnabled = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'emergencySliderEnabled' was null at " +
                    reader.path)
        13 ->
            emergencyButtonsEnabled = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'emergencyButtonsEnabled' was null at " +
                    reader.path)
        14 ->
            isSelectedForRegistration = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'isSelectedForRegistration' was null at " +
                    reader.path)
        15 ->
            liveVideoEnabled = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'liveVideoEnabled' was null at " +
                    reader.path)
        16 -> {
            institutionContactName = nullableStringAdapter.fromJson(reader)
            institutionContactNameSet = true
        }
        17 -> {
            institutionContactNumbers = nullableListOfStringAdapter.fromJson(reader)
            institutionContactNumbersSet = true
        }
        18 ->
            directTo911 = booleanAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'directTo911' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName alone would leave the value in the stream. skipValue consumes it, including
          // any nested object or array, so the next hasNext sees the following key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each absent property is filled from a fresh InstitutionSettings() built on the spot, so the
    // no-argument constructor supplies the fallbacks. For example, parsing {} builds nineteen
    // default instances plus the result.
    val _result = InstitutionSettings(
        counselorChat = counselorChat ?: InstitutionSettings().counselorChat,
        emergencyChat = emergencyChat ?: InstitutionSettings().emergencyChat,
        tipChat = tipChat ?: InstitutionSettings().tipChat,
        headerLogo = if (headerLogoSet) headerLogo else InstitutionSettings().headerLogo,
        hexColorEmergency = hexColorEmergency ?: InstitutionSettings().hexColorEmergency,
        hexColorPrimary = hexColorPrimary ?: InstitutionSettings().hexColorPrimary,
        hexColorHeader = if (hexColorHeaderSet) hexColorHeader else
            InstitutionSettings().hexColorHeader,
        localEmergencyNumber = if (localEmergencyNumberSet) localEmergencyNumber else
          InstitutionSettings().localEmergencyNumber,
        localAssistFallbackNumber = if (localAssistFallbackNumberSet) localAssistFallbackNumber
            else InstitutionSettings().localAssistFallbackNumber,
        colorStyleInverted = colorStyleInverted ?: InstitutionSettings().colorStyleInverted,
        institutionId = institutionId ?: InstitutionSettings().institutionId,
        institutionName = institutionName ?: InstitutionSettings().institutionName,
        emergencySliderEnabled = emergencySliderEnabled ?:
            InstitutionSettings().emergencySliderEnabled,
        emergencyButtonsEnabled = emergencyButtonsEnabled ?:
            InstitutionSettings().emergencyButtonsEnabled,
        isSelectedForRegistration = isSelectedForRegistration ?:
            InstitutionSettings().isSelectedForRegistration,
        liveVideoEnabled = liveVideoEnabled ?: InstitutionSettings().liveVideoEnabled,
        institutionContactName = if (institutionContactNameSet) institutionContactName else
          InstitutionSettings().institutionContactName,
        institutionContactNumbers = if (institutionContactNumbersSet)
          institutionContactNumbers else InstitutionSettings().institutionContactNumbers,
        directTo911 = directTo911 ?: InstitutionSettings().directTo911)
    return _result
  }

  /**
   * A null value is rejected outright; a caller that must write null has to wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: InstitutionSettings?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written on each call, in the order below, and nullable properties pass
    // their null to the delegate adapter.
    writer.beginObject()
    writer.name("counselorChat")
    booleanAdapter.toJson(writer, value.counselorChat)
    writer.name("emergencyChat")
    booleanAdapter.toJson(writer, value.emergencyChat)
    writer.name("tipChat")
    booleanAdapter.toJson(writer, value.tipChat)
    writer.name("headerLogo")
    nullableStringAdapter.toJson(writer, value.headerLogo)
    writer.name("hexColorEmergency")
    stringAdapter.toJson(writer, value.hexColorEmergency)
    writer.name("hexColorPrimary")
    stringAdapter.toJson(writer, value.hexColorPrimary)
    writer.name("hexColorHeader")
    nullableStringAdapter.toJson(writer, value.hexColorHeader)
    writer.name("localEmergencyNumber")
    nullableStringAdapter.toJson(writer, value.localEmergencyNumber)
    writer.name("localAssistFallbackNumber")
    nullableStringAdapter.toJson(writer, value.localAssistFallbackNumber)
    writer.name("colorStyleInverted")
    booleanAdapter.toJson(writer, value.colorStyleInverted)
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("institutionName")
    stringAdapter.toJson(writer, value.institutionName)
    writer.name("emergencySliderEnabled")
    booleanAdapter.toJson(writer, value.emergencySliderEnabled)
    writer.name("emergencyButtonsEnabled")
    booleanAdapter.toJson(writer, value.emergencyButtonsEnabled)
    writer.name("isSelectedForRegistration")
    booleanAdapter.toJson(writer, value.isSelectedForRegistration)
    writer.name("liveVideoEnabled")
    booleanAdapter.toJson(writer, value.liveVideoEnabled)
    writer.name("institutionContactName")
    nullableStringAdapter.toJson(writer, value.institutionContactName)
    writer.name("institutionContactNumbers")
    nullableListOfStringAdapter.toJson(writer, value.institutionContactNumbers)
    writer.name("directTo911")
    booleanAdapter.toJson(writer, value.directTo911)
    writer.endObject()
  }

  /**
   * The capacity 41 is exactly the result's length: 21 characters for "GeneratedJsonAdapter(", 19
   * for "InstitutionSettings" and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("InstitutionSettings").append(')') }
}
