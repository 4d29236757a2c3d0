/*
 * Moshi JSON adapter for NetworkFavoriteAdd.ListCommand, an object with string fields "command"
 * and "id" and a nested "data" object that is delegated to the SeldezoThing adapter obtained from
 * the same Moshi instance. Reading matches names through a precomputed Options table, skips
 * unknown names, and throws when any field is null or missing. Writing emits all three fields in a
 * fixed order.
 */
package com.seldezo.client.core

class NetworkFavoriteAdd_ListCommandJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<NetworkFavoriteAdd.ListCommand>() {

    private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("command", "id", "data");

    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "command");

    private val seldezoThingAdapter: com.squareup.moshi.JsonAdapter<NetworkFavoriteAdd.SeldezoThing> = moshi.adapter(NetworkFavoriteAdd.SeldezoThing::class.java, emptySet(), "data");

    override fun fromJson(reader: com.squareup.moshi.JsonReader): NetworkFavoriteAdd.ListCommand? {
        var command: String? = null
        var id: String? = null
        var data: NetworkFavoriteAdd.SeldezoThing? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index into options (0 command, 1 id, 2 data) or -1 for any
            // other name. A repeated name overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> command = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("command", "command", reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("id", "id", reader)
                2 -> data = seldezoThingAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("data", "data", reader)
                -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing fields are detected only after endObject. For example, {"command":"x","id":"y"}
        // is read completely and then fails on data.
        return NetworkFavoriteAdd.ListCommand(
                command = command ?: throw com.squareup.moshi.internal.Util.missingProperty("command", "command", reader),
                id = id ?: throw com.squareup.moshi.internal.Util.missingProperty("id", "id", reader),
                data = data ?: throw com.squareup.moshi.internal.Util.missingProperty("data", "data", reader)
        )
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: NetworkFavoriteAdd.ListCommand?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        stringAdapter.toJson(writer, value.command)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("data")
        seldezoThingAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    /**
     * The 46 is only the builder's initial capacity.
     */
    override fun toString(): String = buildString(46) { append("GeneratedJsonAdapter(").append("NetworkFavoriteAdd.ListCommand").append(')') }
}
