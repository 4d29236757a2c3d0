/*
 * Converts a FavoritesImpl.SeldezoItem to and from a JSON object with the keys "id", "ts" and
 * "data", and hands each field's value to a Moshi adapter that is looked up once, when this
 * adapter is built. fromJson reads the object's names one at a time, matches each name to a
 * position in the options table, and keeps each field's value in a nullable local variable. Keys
 * it does not know are skipped. Once the object is closed, all three fields must have been
 * present. toJson writes the three keys in a fixed order and refuses a null item.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ADAPTER // FavoritesImpl.SeldezoItem
 */
internal class FavoritesImpl_SeldezoItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FavoritesImpl.SeldezoItem>() {
    /**
     * selectName returns the position of a matched name: 0 for "id", 1 for "ts" and 2 for "data".
     * The branches of the when below rely on this order, so reordering these names would send
     * values to the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "data")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "ts")
    private val seldezoDataAdapter: JsonAdapter<FavoritesImpl.SeldezoData> = moshi.adapter(FavoritesImpl.SeldezoData::class.java, emptySet(), "data")

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoItem? {
        var id: String? = null
        var ts: Long? = null
        var data: FavoritesImpl.SeldezoData? = null
        reader.beginObject()
        loop@ while (reader.hasNext()) {
            // selectName returns -1 for any name that is not in options, and that case is handled
            // by the last branch.
            val recognizedOption = reader.selectName(options)
            when (recognizedOption) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A key that is present but holds JSON null fails here with unexpectedNull. A
                    // key that is absent is reported later, after the loop, with missingProperty.
                    if (id == null) {
                        throw com.squareup.moshi.internal.Util.unexpectedNull("id", "id", reader)
                    }
                    continue@loop
                }

                1 -> {
                    ts = longAdapter.fromJson(reader)
                    if (ts == null) {
                        throw com.squareup.moshi.internal.Util.unexpectedNull("ts", "ts", reader)
                    }
                    continue@loop
                }

                2 -> {
                    data = seldezoDataAdapter.fromJson(reader)
                    if (data == null) {
                        throw com.squareup.moshi.internal.Util.unexpectedNull("data", "data", reader)
                    }
                    continue@loop
                }

                -1 -> {
                    // Discards both the key and its value, so {"id":"a","ts":1,"data":{},"x":5}
                    // reads as if "x" were not there.
                    reader.skipName()
                    reader.skipValue()
                    continue@loop
                }
            }
        }
        reader.endObject()
        // These checks run after endObject, so for {"id":"a","ts":1} the whole object is consumed
        // first and then the read fails because "data" is missing.
        if (id == null) {
            throw com.squareup.moshi.internal.Util.missingProperty("id", "id", reader)
        }
        if (ts == null) {
            throw com.squareup.moshi.internal.Util.missingProperty("ts", "ts", reader)
        }
        if (data == null) {
            throw com.squareup.moshi.internal.Util.missingProperty("data", "data", reader)
        }
        return FavoritesImpl.SeldezoItem(id, ts.toLong(), data)
    }

    /**
     * A null item cannot be written by this adapter; a caller that needs to write null must wrap
     * it with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: FavoritesImpl.SeldezoItem?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        // The JSON key "ts" is filled from the property timeStamp, and fromJson passes "ts" back
        // as the second constructor argument, so both sides must change together.
        writer.name("ts")
        longAdapter.toJson(writer, value.timeStamp)
        writer.name("data")
        seldezoDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.SeldezoItem)"
    }
}
