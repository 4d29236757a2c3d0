/*
 * Reads and writes OverlayPersist JSON with Moshi. fromJson collects the four known fields and
 * clears one bit of a mask for each defaulted property it finds. It then calls the Kotlin defaults
 * constructor by reflection, so a missing lastX, lastY or created gets its declared default. A
 * JSON object without id throws. The constructor is looked up once and cached in a volatile field,
 * and toJson always writes all four fields.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class OverlayPersistJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OverlayPersist>() {
    /**
     * selectName returns the index of a name in this list, which the when below matches, so names
     * and branches must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "lastX", "lastY", "created")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "lastX")
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "created")

    @Volatile
    private var constructorRef: Constructor<OverlayPersist>? = null

    override fun fromJson(reader: JsonReader): OverlayPersist {
        // These are placeholders; while a field's mask bit stays set, the constructor ignores the
        // value and uses the default.
        var lastX: Int? = 0
        var lastY: Int? = 0
        var id: String? = null
        var created: java.util.Date? = null
        // -1 sets every bit. Bits 1, 2 and 3 stand for lastX, lastY and created, and id has none
        // because it has no default. For JSON holding only id and lastY: -1 and 4.inv() = -5, so
        // lastX becomes 100 and created becomes Date(), while lastY keeps the read value.
        var mask: Int = -1

        // Begin reading the JSON object
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // id is required and has no default, so a JSON null throws and no mask bit
                // changes.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> {
                    lastX = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lastX", "lastX", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    lastY = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lastY", "lastY", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    created = dateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("created", "created", reader)
                    mask = mask and 8.inv()
                }
                -1 -> {
                    // Unknown name, skip it
                    reader.skipName()
                    // Both the name and its value must be skipped to keep the reader in step.
                    reader.skipValue()
                }
            }
        }

        // End reading the JSON object
        reader.endObject()

        // Handle constructor creation
        val localConstructor: Constructor<OverlayPersist> = this.constructorRef ?: run {
            // These parameter types match the defaults constructor: the four properties, then the
            // Int mask, then the marker.
            val cs: Array<Class<*>> = arrayOf(String::class.java, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, Date::class.java,
                Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER!!)
            val constructor: Constructor<OverlayPersist> = OverlayPersist::class.java.getDeclaredConstructor(*cs)
            this.constructorRef = constructor
            constructor
        }

        // Create the OverlayPersist instance
        val result = localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            lastX,
            lastY,
            created,
            mask,
            null
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value: OverlayPersist?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Default values are written too, so the output always holds all four names.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("lastX")
        intAdapter.toJson(writer, value.lastX)
        writer.name("lastY")
        intAdapter.toJson(writer, value.lastY)
        writer.name("created")
        dateAdapter.toJson(writer, value.created)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(OverlayPersist)"
}
