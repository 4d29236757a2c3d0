/*
 * Converts FavoritesImpl.FavoriteState to and from a JSON object with "timeStamp" (a Long) and two
 * lists of FavoritesImpl.SeldezoFavorite under "channels" and "others". Every key is optional when
 * reading: fromJson records which keys were present in a bit mask, and a constructor that accepts
 * that mask fills in the absent values with the class's own defaults. The constructor is looked up
 * by reflection on the first decode and cached for later calls. Explicit JSON nulls still throw,
 * and toJson always writes all three keys.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor

class FavoritesImpl_FavoriteStateJsonAdapter(moshi: Moshi) : JsonAdapter<FavoritesImpl.FavoriteState>() {

    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.FavoriteState>? = null

    private val options = JsonReader.Options.of("timeStamp", "channels", "others")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timeStamp")

    /**
     * A single list adapter serves both "channels" and "others", because both have the same
     * element type.
     */
    private val listOfSeldezoFavoriteAdapter: JsonAdapter<List<FavoritesImpl.SeldezoFavorite>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, FavoritesImpl.SeldezoFavorite::class.java), emptySet(), "channels")

    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteState {
        // 0L is only a placeholder, because while bit 0 stays set the constructor ignores this
        // argument.
        var timeStamp: Long = 0L
        reader.beginObject()
        var channels: List<FavoritesImpl.SeldezoFavorite>? = null
        var others: List<FavoritesImpl.SeldezoFavorite>? = null
        // A set bit makes the synthetic constructor use the default value of that parameter
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    timeStamp = longAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("timeStamp", "timeStamp", reader)
                    // Bit 0 stands for timeStamp, bit 1 for channels and bit 2 for others, in
                    // parameter order.
                    mask = mask and 1.inv()
                }
                1 -> {
                    channels = listOfSeldezoFavoriteAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("channels", "channels", reader)
                    // For {"channels":[]} only this bit is cleared, so mask = -1 and ~2 = -3, and
                    // timeStamp and others take their defaults.
                    mask = mask and 2.inv()
                }
                2 -> {
                    others = listOfSeldezoFavoriteAdapter.fromJson(reader)
                        ?: throw com.squareup.moshi.internal.Util.unexpectedNull("others", "others", reader)
                    mask = mask and 4.inv()
                }
            }
        }
        reader.endObject()
        // The parameter list must match the constructor exactly: the three fields, then the mask
        // as int, then the marker type.
        val localConstructor = constructorRef ?: FavoritesImpl.FavoriteState::class.java.getDeclaredConstructor(
            Long::class.javaPrimitiveType, List::class.java, List::class.java, Int::class.javaPrimitiveType,
            com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // An absent list is passed as null together with its set mask bit, so the constructor
        // substitutes the default instead of storing null.
        return localConstructor.newInstance(timeStamp, channels, others, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: FavoritesImpl.FavoriteState?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timeStamp")
        // Values that were defaulted on read are still written out, so a round trip makes every
        // key explicit.
        longAdapter.toJson(writer, value.timeStamp)
        writer.name("channels")
        listOfSeldezoFavoriteAdapter.toJson(writer, value.channels)
        writer.name("others")
        listOfSeldezoFavoriteAdapter.toJson(writer, value.others)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavoritesImpl.FavoriteState)"
    }
}
