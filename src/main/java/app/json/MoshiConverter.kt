/*
 * Serializes and parses objects with one Moshi instance that reads and writes Date as RFC 3339
 * strings and handles Kotlin classes by reflection. Moshi data errors are rethrown as
 * JsonException.
 */
package app.json

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

class MoshiConverter : JsonConverter {
    private val moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .add(KotlinJsonAdapterFactory())
        .build()

    override fun <T> toJson(obj: T, clazz: Class<T>): String? {
        // A null object gives null, not the JSON text null.
        if ((obj == null)) { return null }
        return try {
            val adapter = moshi.adapter(clazz)
            adapter.toJson(obj)
        } catch (ex: JsonDataException) {
            throw JsonException(ex.message, ex)
        }
    }

    override fun <T> fromJson(json: String, clazz: Class<T>): T = try {
        val adapter = moshi.adapter(clazz)
        // If the JSON is the literal null, the adapter returns null and the unchecked cast passes
        // it through as T.
        adapter.fromJson(json) as T
    } catch (ex: JsonDataException) {
        throw JsonException(ex.message, ex)
    }
}
