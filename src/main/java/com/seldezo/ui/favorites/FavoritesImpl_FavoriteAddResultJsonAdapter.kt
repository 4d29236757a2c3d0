/*
 * Converts FavoritesImpl.FavoriteAddResult to and from a JSON object holding a Long under "ts" and
 * a String under "id", passing each value to an adapter obtained from the given Moshi instance.
 * fromJson accepts the keys in any order, ignores unknown keys and throws if either key is missing
 * or null, while toJson always writes "ts" then "id".
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FavoritesImpl_FavoriteAddResultJsonAdapter(moshi: Moshi) : JsonAdapter<FavoritesImpl.FavoriteAddResult>() {

    /**
     * selectName returns a key's position in this list, so "ts" maps to branch 0 and "id" to
     * branch 1; reordering these names without reordering the branches would swap the fields.
     */
    private val options = JsonReader.Options.of("ts", "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "ts")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * If a key appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteAddResult {
        var ts: Long? = null
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is consumed together with its value, so
                    // {"ts":5,"x":[1],"id":"a"} decodes as if "x" were absent.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ts = longAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("ts", "ts", reader)
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("id", "id", reader)
                }
            }
        }
        reader.endObject()
        // Missing keys are reported only after the whole object is read, so {"id":"a"} fails here
        // on "ts" rather than inside the loop.
        return FavoritesImpl.FavoriteAddResult(
            ts ?: throw com.squareup.moshi.internal.Util.missingProperty("ts", "ts", reader),
            id ?: throw com.squareup.moshi.internal.Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.FavoriteAddResult?) {
        // A null value is rejected, because this adapter always writes an object.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ts")
        longAdapter.toJson(writer, value.ts)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.FavoriteAddResult)"
    }
}
