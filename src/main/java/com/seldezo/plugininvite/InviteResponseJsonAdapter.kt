/*
 * Converts InviteResponse to and from a JSON object with Moshi. fromJson reads names in any order,
 * skips unknown ones and then requires only code. toJson writes status, code and username in that
 * order.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InviteResponseJsonAdapter(moshi: Moshi) : JsonAdapter<InviteResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "status",
        "code",
        "username"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * Adapter for the primitive int type, matching the non-null code property.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "code")

    override fun fromJson(reader: JsonReader): InviteResponse {
        reader.beginObject()

        var status: String? = null
        // Boxed so that an absent code can be told apart after the loop.
        var code: Int? = null
        var username: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Status and username stay null when absent or given as JSON null.
                0 -> status = nullableStringAdapter.fromJson(reader)
                1 -> code = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("code", "code", reader)
                2 -> username = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // For example, {"code":3,"extra":true} gives status null, code 3 and username null, with
        // extra skipped; {"status":"ok"} fails with missingProperty for code.
        return InviteResponse(
            status = status,
            code = code ?: throw Util.missingProperty("code", "code", reader),
            username = username
        )
    }

    override fun toJson(writer: JsonWriter, value: InviteResponse?) {
        // A null response is rejected rather than written; wrap with nullSafe() for nullable
        // output.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value.username)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(InviteResponse)"
    }
}
