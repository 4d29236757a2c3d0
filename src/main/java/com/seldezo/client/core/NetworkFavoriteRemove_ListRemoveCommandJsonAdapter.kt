/*
 * Moshi adapter reading and writing ListRemoveCommand as an object with the keys command, id and
 * items. The two strings share one String adapter and items uses a List<String> adapter; both come
 * from the Moshi instance at construction. Reading matches keys through a prebuilt Options table,
 * skips unknown keys, and throws when any of the three keys is null or missing. Writing rejects a
 * null value.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NetworkFavoriteRemove_ListRemoveCommandJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkFavoriteRemove.ListRemoveCommand>() {
  private val options: JsonReader.Options = JsonReader.Options.of("command", "id", "items")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "command")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "items")

  public override fun fromJson(reader: JsonReader): NetworkFavoriteRemove.ListRemoveCommand? {
    var command: String? = null
    var id: String? = null
    var items: List<String>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the key's index in options, or -1 for any other key, whose name and value
      // are then skipped.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> command = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("command", "command", reader)
        1 -> id = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("id", "id", reader)
        2 -> items = listOfStringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("items", "items", reader)
      }
    }
    reader.endObject()
    // Presence is checked only after the whole object is read, so a duplicate key keeps its last
    // value; for example two "id" keys, "a" then "b", yield id "b".
    return NetworkFavoriteRemove.ListRemoveCommand(
        command = command ?: throw Util.missingProperty("command",
            "command", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        items = items ?: throw Util.missingProperty("items", "items", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: NetworkFavoriteRemove.ListRemoveCommand?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("command")
    stringAdapter.toJson(writer, value.command)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("items")
    listOfStringAdapter.toJson(writer, value.items)
    writer.endObject()
  }

  /**
   * The capacity 61 is the exact length: 21 for the prefix, 39 for the type name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(61) {
      append("GeneratedJsonAdapter(").append("NetworkFavoriteRemove.ListRemoveCommand")
      append(')') }
}
