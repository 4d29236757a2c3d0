/*
 * Converts FavoritesImpl.SeldezoFavorite to and from a JSON object with String keys "name" and
 * "id" and a Boolean "channel". fromJson fills local variables as keys arrive in any order and
 * skips unknown keys. It then requires "name" and "id", and lets a mask tell the reflected
 * constructor to use the class default for "channel" when that key is absent. The constructor is
 * resolved on the first decode and cached, and toJson always writes all three keys in a fixed
 * order.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

class FavoritesImpl_SeldezoFavoriteJsonAdapter(moshi: Moshi) : JsonAdapter<FavoritesImpl.SeldezoFavorite>() {

    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.SeldezoFavorite>? = null

    /**
     * The positions 0, 1 and 2 returned by selectName correspond to the when branches below.
     */
    private val options = JsonReader.Options.of("name", "id", "channel")

    /**
     * A single String adapter decodes both "name" and "id".
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "channel")

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoFavorite {
        var name: String? = null
        var id: String? = null
        // This value is only used when "channel" was actually read.
        var channel: Boolean = false
        reader.beginObject()
        // A set bit makes the synthetic constructor use the default value of that parameter
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("name", "name", reader)
                }
                1 -> {
                    // Like "name", "id" clears no mask bit, because a missing or null id is
                    // rejected outright.
                    id = stringAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("id", "id", reader)
                }
                2 -> {
                    channel = booleanAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("channel", "channel", reader)
                    // Bit 2 (value 4) belongs to the third parameter. Reading "channel":false
                    // gives mask -1 and ~4 = -5, so false is kept rather than the default.
                    mask = mask and 4.inv()
                }
            }
        }
        reader.endObject()
        // The constructor is cached after the first lookup, so later decodes skip reflection.
        // Concurrent first calls may each perform the lookup.
        val localConstructor = constructorRef ?: FavoritesImpl.SeldezoFavorite::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return localConstructor.newInstance(
            name ?: throw com.squareup.moshi.internal.Util.missingProperty("name", "name", reader),
            id ?: throw com.squareup.moshi.internal.Util.missingProperty("id", "id", reader),
            channel,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.SeldezoFavorite?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("channel")
        // channel is always written explicitly, even when it equals the default.
        booleanAdapter.toJson(writer, value.channel)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.SeldezoFavorite)"
    }
}
