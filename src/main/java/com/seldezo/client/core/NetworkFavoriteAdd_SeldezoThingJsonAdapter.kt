/*
 * Moshi JSON adapter for NetworkFavoriteAdd.SeldezoThing, which maps a required string "name" and
 * an optional boolean "channel". Reading skips unknown names, throws on a null value or a missing
 * name, and leaves channel false when it is absent. Writing always emits both fields.
 */
package com.seldezo.client.core

class NetworkFavoriteAdd_SeldezoThingJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<NetworkFavoriteAdd.SeldezoThing>() {

    private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("name", "channel");

    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name");

    private val booleanAdapter: com.squareup.moshi.JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "channel");

    override fun fromJson(reader: com.squareup.moshi.JsonReader): NetworkFavoriteAdd.SeldezoThing? {
        var name: String? = null
        // Starts at false, so {"name":"a"} yields channel false, which matches the data class
        // default. An explicit null for channel still throws.
        var channel: Boolean? = false
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is name, 1 is channel, and -1 is any other name.
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("name", "name", reader)
                1 -> channel = booleanAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("channel", "channel", reader)
                -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
                }
            }
        }
        reader.endObject()
        return NetworkFavoriteAdd.SeldezoThing(
                name = name ?: throw com.squareup.moshi.internal.Util.missingProperty("name", "name", reader),
                channel = channel ?: false
        )
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: NetworkFavoriteAdd.SeldezoThing?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("channel")
        // channel is written even when false, so the output always has both keys.
        booleanAdapter.toJson(writer, value.channel)
        writer.endObject()
    }

    override fun toString(): String = buildString(46) { append("GeneratedJsonAdapter(").append("NetworkFavoriteAdd.SeldezoThing").append(')') }
}
