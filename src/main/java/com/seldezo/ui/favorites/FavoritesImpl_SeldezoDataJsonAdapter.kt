/*
 * Converts FavoritesImpl.SeldezoData to and from a JSON object with a String "name" and a Boolean
 * "channel". "name" is required and throws when it is absent. "channel" is optional: if it is
 * absent, the bit for it stays set in a mask and the constructor receiving that mask uses the
 * class's default. The constructor is found by reflection once and cached in a volatile field.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

class FavoritesImpl_SeldezoDataJsonAdapter(moshi: Moshi) : JsonAdapter<FavoritesImpl.SeldezoData>() {

    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.SeldezoData>? = null

    private val options = JsonReader.Options.of("name", "channel")

    /**
     * Moshi adapters are requested once at construction and reused for every read and write.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "channel")

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoData {
        var name: String? = null
        // false is a placeholder that is overridden by the default whenever "channel" is absent.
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
                    // "name" clears no mask bit, because it has no default and is checked for null
                    // before the constructor call.
                    name = stringAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("name", "name", reader)
                }
                1 -> {
                    channel = booleanAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("channel", "channel", reader)
                    // Bit 1 is the second parameter. {"name":"a","channel":true} gives mask -1 and
                    // ~2 = -3, while {"name":"a"} leaves mask at -1 so channel takes its default.
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()
        // The signature is (String, boolean, int mask, marker), and a mismatch makes
        // getDeclaredConstructor throw NoSuchMethodException.
        val localConstructor = constructorRef ?: FavoritesImpl.SeldezoData::class.java.getDeclaredConstructor(
            String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return localConstructor.newInstance(
            name ?: throw com.squareup.moshi.internal.Util.missingProperty("name", "name", reader),
            channel,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.SeldezoData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Both keys are always written, including a channel value that came from a default.
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("channel")
        booleanAdapter.toJson(writer, value.channel)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.SeldezoData)"
    }
}
