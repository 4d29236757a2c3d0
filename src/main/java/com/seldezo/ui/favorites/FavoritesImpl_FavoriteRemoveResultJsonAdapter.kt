/*
 * Converts FavoritesImpl.FavoriteRemoveResult to and from a JSON object whose only key, "ts",
 * holds a Long. fromJson skips unknown keys and throws if "ts" is missing or null, while toJson
 * always writes exactly that one key.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FavoritesImpl_FavoriteRemoveResultJsonAdapter(moshi: Moshi) : JsonAdapter<FavoritesImpl.FavoriteRemoveResult>() {

    /**
     * "ts" is at index 0, which is the value the branch below matches.
     */
    private val options = JsonReader.Options.of("ts")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "ts")

    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteRemoveResult {
        var ts: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Any other key is skipped together with its value, so {"ts":3,"extra":{}}
                    // still yields ts = 3.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated "ts" keeps the last value read.
                    ts = longAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("ts", "ts", reader)
                }
            }
        }
        reader.endObject()
        // An empty object {} passes the loop and fails here because "ts" was never set.
        return FavoritesImpl.FavoriteRemoveResult(
            ts ?: throw com.squareup.moshi.internal.Util.missingProperty("ts", "ts", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.FavoriteRemoveResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ts")
        longAdapter.toJson(writer, value.ts)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.FavoriteRemoveResult)"
    }
}
