/*
 * Moshi adapter reading and writing SendJoinCommand as an object with the string keys command and
 * name, both handled by one String adapter from the Moshi instance. Reading skips unknown keys and
 * throws when either key is null or missing. Writing rejects a null value and emits command before
 * name.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NetworkSendJoin_SendJoinCommandJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkSendJoin.SendJoinCommand>() {
  private val options: JsonReader.Options = JsonReader.Options.of("command", "name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "command")

  public override fun fromJson(reader: JsonReader): NetworkSendJoin.SendJoinCommand? {
    var command: String? = null
    var name: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for command, 1 for name, or -1 for any other key, whose name and value
      // are skipped.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> command = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("command", "command", reader)
        1 -> name = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("name", "name", reader)
      }
    }
    reader.endObject()
    // Presence is checked after the whole object is read, so a repeated key keeps its last value.
    return NetworkSendJoin.SendJoinCommand(
        command = command ?: throw Util.missingProperty("command",
            "command", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: NetworkSendJoin.SendJoinCommand?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("command")
    stringAdapter.toJson(writer, value.command)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }

  /**
   * The capacity 53 is the exact length: 21 for the prefix, 31 for the type name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("NetworkSendJoin.SendJoinCommand")
      append(')') }
}
