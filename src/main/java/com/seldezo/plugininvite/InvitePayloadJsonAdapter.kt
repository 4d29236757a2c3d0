/*
 * Converts InvitePayload to and from a JSON object with Moshi. fromJson collects fields into
 * nullable locals and builds the payload afterwards, so required fields are checked only once the
 * whole object is read. toJson writes all five names in a fixed order. One adapter serves the
 * three required strings and another the two optional ones.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InvitePayloadJsonAdapter(moshi: Moshi) : JsonAdapter<InvitePayload>() {
    /**
     * This order sets the indices selectName returns: 0 for username through 4 for email, and -1
     * for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "username",
        "network",
        "fullName",
        "phone",
        "email"
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "username")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "phone")

    override fun fromJson(reader: JsonReader): InvitePayload {
        reader.beginObject()

        var username: String? = null
        var network: String? = null
        var fullName: String? = null
        var phone: String? = null
        var email: String? = null

        // A repeated name overwrites the earlier value, so the last one wins.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required field fails at once with unexpectedNull, rather than
                // later as missing.
                0 -> username = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("username", "username", reader)
                1 -> network = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("network", "network", reader)
                2 -> fullName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("fullName", "fullName", reader)
                // Optional fields accept null and stay null when absent.
                3 -> phone = nullableStringAdapter.fromJson(reader)
                4 -> email = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // A required field never seen raises missingProperty; for example,
        // {"username":"a","network":"b"} fails on fullName.
        return InvitePayload(
            username = username ?: throw Util.missingProperty("username", "username", reader),
            network = network ?: throw Util.missingProperty("network", "network", reader),
            fullName = fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
            phone = phone,
            email = email
        )
    }

    override fun toJson(writer: JsonWriter, value: InvitePayload?) {
        // Null payloads are rejected; callers that want null output wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("username")
        stringAdapter.toJson(writer, value.username)
        writer.name("network")
        stringAdapter.toJson(writer, value.network)
        writer.name("fullName")
        stringAdapter.toJson(writer, value.fullName)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value.email)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(InvitePayload)"
    }
}
