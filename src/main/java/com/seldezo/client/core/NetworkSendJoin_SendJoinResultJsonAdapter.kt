/*
 * Moshi adapter reading and writing SendJoinResult as an object with one nullable status key.
 * Unknown keys are skipped, so a reply with extra fields still parses. Writing rejects a null
 * value.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NetworkSendJoin_SendJoinResultJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkSendJoin.SendJoinResult>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "status")

  public override fun fromJson(reader: JsonReader): NetworkSendJoin.SendJoinResult {
    var status: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // An explicit null or a missing key both leave status null; nothing here throws for
        // absence.
        0 -> status = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return NetworkSendJoin.SendJoinResult(
        status = status
    )
  }

  public override fun toJson(writer: JsonWriter, value: NetworkSendJoin.SendJoinResult?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  /**
   * The capacity 52 is the exact length: 21 for the prefix, 30 for the type name and 1 for the
   * parenthesis.
   */
  public override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("NetworkSendJoin.SendJoinResult")
      append(')') }
}
