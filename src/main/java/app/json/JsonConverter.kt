/*
 * Contract for turning objects into JSON text and back, chosen by class.
 */
package app.json

interface JsonConverter {
    fun <T> toJson(obj: T, clazz: Class<T>): String?
    fun <T> fromJson(json: String, clazz: Class<T>): T
}
