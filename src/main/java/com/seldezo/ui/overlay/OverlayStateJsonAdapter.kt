/*
 * Reads and writes OverlayState as a JSON object with a single overlays key, handing the list
 * itself to a Moshi adapter for OverlayPersist lists. Reading records which keys were seen in a
 * bitmask and builds the result through OverlayState's synthetic defaults constructor, which is
 * looked up once and cached.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OverlayStateJsonAdapter(moshi: Moshi) : JsonAdapter<OverlayState>() {
    private val options: JsonReader.Options = JsonReader.Options.of("overlays")
    private val nullableMutableListOfOverlayPersistAdapter: JsonAdapter<List<OverlayPersist>?> =
        moshi.adapter(Types.newParameterizedType(MutableList::class.java, OverlayPersist::class.java), emptySet(), "overlays")

    override fun toString(): String = "GeneratedJsonAdapter(OverlayState)"

    override fun fromJson(reader: JsonReader): OverlayState {
        // All bits set means every parameter takes its default; finding overlays clears bit 0,
        // giving -2, so the read value is used, while JSON without the key keeps -1 and the
        // default list.
        var mask0 = -1
        reader.beginObject()
        var overlays: List<OverlayPersist>? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    overlays = this.nullableMutableListOfOverlayPersistAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        val localConstructorRef = this.constructorRef ?: run {
            // If two threads race here, both look up and store the same constructor.
            val newConstructorRef = OverlayState::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = newConstructorRef
            return@run newConstructorRef
        }
        return localConstructorRef.newInstance(overlays, mask0, null)
    }

    @Volatile
    private var constructorRef: Constructor<OverlayState>? = null

    override fun toJson(writer: JsonWriter, value: OverlayState?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("overlays")
        this.nullableMutableListOfOverlayPersistAdapter.toJson(writer, value.overlays)
        writer.endObject()
    }
}
