/*
 * Unchecked exception the converters throw, keeping the underlying error as its cause.
 */
package app.json

class JsonException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
