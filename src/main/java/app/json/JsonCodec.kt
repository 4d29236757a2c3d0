/*
 * Single shared JsonConverter that hands every call to one MoshiConverter instance.
 */
package app.json

object JsonCodec : JsonConverter {
    private val converter = MoshiConverter()

    override fun <T> toJson(obj: T, clazz: Class<T>): String? = converter.toJson(obj, clazz)

    override fun <T> fromJson(json: String, clazz: Class<T>): T = converter.fromJson(json, clazz)
}
