/*
 * Converts VerificationParams to and from a JSON object with Moshi, handing each field to one of
 * four sub-adapters taken from the supplied Moshi instance. Reading matches each key against a
 * fixed options table and stores the value in a local variable. Unknown keys are skipped, and the
 * object is built only after the closing brace. A JsonDataException is thrown for any required
 * field that is absent or explicitly null. Writing emits all fifteen keys in one fixed order and
 * rejects a null VerificationParams.
 */
package com.melrorel.shared.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class VerificationParamsJsonAdapter(moshi: Moshi) : JsonAdapter<VerificationParams>() {
  /**
   * The position of each name here is the index selectName returns in fromJson, so 0 is "type" and
   * 14 is "skipDualVerification"; adding or reordering names means renumbering the when branches
   * to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "token", "signIn", "appName", "appVersion",
      "userId", "osName", "osVersion", "deviceName", "authToken", "lastActivityLocation",
      "pushToken", "deviceId", "bundleId", "skipDualVerification")

  /**
   * Reused for every required String property, not only type.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  /**
   * Serves both signIn and skipDualVerification.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "signIn")

  /**
   * Int::class.javaObjectType asks for the boxed Integer adapter, which accepts JSON null, so
   * userId can be null as well as absent.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "userId")

  /**
   * Shared by authToken, lastActivityLocation and pushToken, the three optional strings, which may
   * be null or missing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "authToken")

  /**
   * Each local starts at null, meaning "not seen yet". Required fields are checked only after the
   * loop, so keys may arrive in any order, and a repeated key keeps its last value.
   */
  public override fun fromJson(reader: JsonReader): VerificationParams? {
    var type: String? = null
    var token: String? = null
    var signIn: Boolean? = null
    var appName: String? = null
    var appVersion: String? = null
    var userId: Int? = null
    var osName: String? = null
    var osVersion: String? = null
    var deviceName: String? = null
    var authToken: String? = null
    var lastActivityLocation: String? = null
    var pushToken: String? = null
    var deviceId: String? = null
    var bundleId: String? = null
    var skipDualVerification: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        1 -> token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'token' was null at ${reader.path}")
        2 -> signIn = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'signIn' was null at ${reader.path}")
        3 -> appName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'appName' was null at ${reader.path}")
        4 -> appVersion = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'appVersion' was null at ${reader.path}")
        // Unlike the required fields, an explicit null here is stored rather than rejected.
        5 -> userId = nullableIntAdapter.fromJson(reader)
        6 -> osName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'osName' was null at ${reader.path}")
        7 -> osVersion = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'osVersion' was null at ${reader.path}")
        8 -> deviceName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'deviceName' was null at ${reader.path}")
        9 -> authToken = nullableStringAdapter.fromJson(reader)
        10 -> lastActivityLocation = nullableStringAdapter.fromJson(reader)
        11 -> pushToken = nullableStringAdapter.fromJson(reader)
        12 -> deviceId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'deviceId' was null at ${reader.path}")
        13 -> bundleId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'bundleId' was null at ${reader.path}")
        14 -> skipDualVerification = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'skipDualVerification' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name keeps the reader positioned on the next name;
          // otherwise the unknown value would be read as a key.
          reader.skipValue()
        }
      }
    }
    // The whole object is consumed before validation, so {"type":"x"} reads without error and only
    // then fails with "Required property 'token' missing".
    reader.endObject()
    // Named arguments are evaluated in the order written, so when several fields are missing, the
    // first one listed (type before token, and so on) is the one reported. userId, authToken,
    // lastActivityLocation and pushToken pass through as read and are null when absent.
    return VerificationParams(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        token = token ?: throw JsonDataException("Required property 'token' missing at ${reader.path}"),
        signIn = signIn ?: throw JsonDataException("Required property 'signIn' missing at ${reader.path}"),
        appName = appName ?: throw JsonDataException("Required property 'appName' missing at ${reader.path}"),
        appVersion = appVersion ?: throw JsonDataException(
            "Required property 'appVersion' missing at ${reader.path}"),
        userId = userId,
        osName = osName ?: throw JsonDataException("Required property 'osName' missing at ${reader.path}"),
        osVersion = osVersion ?: throw JsonDataException(
            "Required property 'osVersion' missing at ${reader.path}"),
        deviceName = deviceName ?: throw JsonDataException(
            "Required property 'deviceName' missing at ${reader.path}"),
        authToken = authToken,
        lastActivityLocation = lastActivityLocation,
        pushToken = pushToken,
        deviceId = deviceId ?: throw JsonDataException("Required property 'deviceId' missing at ${reader.path}"),
        bundleId = bundleId ?: throw JsonDataException("Required property 'bundleId' missing at ${reader.path}"),
        skipDualVerification = skipDualVerification ?: throw JsonDataException(
            "Required property 'skipDualVerification' missing at ${reader.path}")
    )
  }

  /**
   * A null value is refused rather than written as JSON null; callers that need nulls wrap the
   * adapter with nullSafe(), which deals with null before this method runs.
   */
  public override fun toJson(writer: JsonWriter, value: VerificationParams?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table, and required fields go through the
    // non-null adapters.
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.name("signIn")
    booleanAdapter.toJson(writer, value.signIn)
    writer.name("appName")
    stringAdapter.toJson(writer, value.appName)
    writer.name("appVersion")
    stringAdapter.toJson(writer, value.appVersion)
    writer.name("userId")
    // Optional fields go through the nullable adapters, so a null here is left to the writer's own
    // null handling.
    nullableIntAdapter.toJson(writer, value.userId)
    writer.name("osName")
    stringAdapter.toJson(writer, value.osName)
    writer.name("osVersion")
    stringAdapter.toJson(writer, value.osVersion)
    writer.name("deviceName")
    stringAdapter.toJson(writer, value.deviceName)
    writer.name("authToken")
    nullableStringAdapter.toJson(writer, value.authToken)
    writer.name("lastActivityLocation")
    nullableStringAdapter.toJson(writer, value.lastActivityLocation)
    writer.name("pushToken")
    nullableStringAdapter.toJson(writer, value.pushToken)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("bundleId")
    stringAdapter.toJson(writer, value.bundleId)
    writer.name("skipDualVerification")
    booleanAdapter.toJson(writer, value.skipDualVerification)
    writer.endObject()
  }

  /**
   * Returns a fixed label naming the adapted type, which shows when the adapter is printed.
   */
  override fun toString(): String = "GeneratedJsonAdapter(VerificationParams)"
}
