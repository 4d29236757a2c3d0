/*
 * Converts a FavoritesImpl.SeldezoList to and from a JSON object with the keys "id", "ts" and
 * "items". The scalar fields go to Moshi's String and Long adapters, and the list goes to a List
 * adapter built from a parameterized type. fromJson collects the fields in one pass over the
 * object's names and skips unknown keys. After the object is closed it requires "id" and "ts".
 * "items" may be absent or null. toJson writes the keys in a fixed order and rejects a null list
 * object.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * ADAPTER // FavoritesImpl.SeldezoList
 */
internal class FavoritesImpl_SeldezoListJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FavoritesImpl.SeldezoList>() {
    /**
     * The position of each name here is the case number used by the when in fromJson: 0 is "id", 1
     * is "ts" and 2 is "items".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "items")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "ts")
    /**
     * The list element type comes from a parameterized type, so each element goes through Moshi's
     * SeldezoItem adapter.
     */
    private val itemsAdapter: JsonAdapter<List<FavoritesImpl.SeldezoItem>?> = moshi.adapter(Types.newParameterizedType(List::class.java, FavoritesImpl.SeldezoItem::class.java), emptySet(), "items")

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoList? {
        var id: String? = null
        var ts: Long? = null
        var items: List<FavoritesImpl.SeldezoItem>? = null
        reader.beginObject()
        loop@ while (reader.hasNext()) {
            val recognizedOption = reader.selectName(options)
            when (recognizedOption) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A present "id" or "ts" that holds JSON null throws at once, so it never
                    // reaches the missing-property checks.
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
                    // "items" has no null check, unlike "id" and "ts". Both {"id":"a","ts":1} and
                    // {"id":"a","ts":1,"items":null} produce a list whose items are null.
                    items = itemsAdapter.fromJson(reader)
                    continue@loop
                }

                -1 -> {
                    // Unknown keys are consumed, name and value together, so that the next hasNext
                    // call lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                    continue@loop
                }
            }
        }
        reader.endObject()
        if (id == null) {
            throw com.squareup.moshi.internal.Util.missingProperty("id", "id", reader)
        }
        // Only "id" and "ts" are mandatory. A missing "ts" fails here even when "items" was read.
        if (ts == null) {
            throw com.squareup.moshi.internal.Util.missingProperty("ts", "ts", reader)
        }
        return FavoritesImpl.SeldezoList(id, ts.toLong(), items)
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.SeldezoList?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        // The property timeStamp is written under the key "ts", which is the name fromJson reads
        // back.
        writer.name("ts")
        longAdapter.toJson(writer, value.timeStamp)
        writer.name("items")
        itemsAdapter.toJson(writer, value.items)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.SeldezoList)"
    }
}
