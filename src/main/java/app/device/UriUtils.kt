/*
 * Grants, revokes and reads content-URI access. Grant and read turn every failure into a
 * RuntimeException whose message names the cause's class and message. Revocation ignores errors.
 */
package app.device

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream

object UriUtils {
    fun grantReadPermission(context: Context, uri: Uri, targetPackageName: String) {
        try {
            context.grantUriPermission(targetPackageName, uri, 1)
        } catch (e: Throwable) {
            throw RuntimeException(
                "can't grant URI permission (" + e.javaClass.name + ": " + e.message + ")"
            )
        }
    }

    fun readUriAsString(context: Context, uri: Uri): String {
        // Errors while opening and a null stream both become RuntimeException, each with its own
        // message.
        val inputStream: InputStream =
            try {
                context.getContentResolver().openInputStream(uri)
            } catch (e: Throwable) {
                throw RuntimeException(
                    "an error when opening content URI (" + e.javaClass.name + ": " + e.message + ")"
                )
            }
                ?: throw RuntimeException("can't open content URI")

        val byteArrayOutputStream = ByteArrayOutputStream(40000)
        val buffer = ByteArray(20000)
        try {
            var read: Int = inputStream.read(buffer)
            // Copies the stream in chunks of up to 20000 bytes until read returns -1; the output
            // buffer grows past its initial 40000 bytes as needed.
            while (read != -1) {
                byteArrayOutputStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
        } catch (e: Throwable) {
            throw RuntimeException(
                "can't read content URI (" + e.javaClass.name + ": " + e.message + ")"
            )
        } finally {
            // The finally block closes the stream on success and on failure, and swallows close
            // errors so they cannot replace the result or the read error.
            try {
                inputStream.close()
            } catch (e: Throwable) {
            }
        }
        // Decodes the collected bytes as UTF-8, the charset Kotlin's String(ByteArray) uses.
        return String(byteArrayOutputStream.toByteArray())
    }

    fun revokePermission(context: Context, uri: Uri) {
        try {
            context.revokeUriPermission(uri, 1)
        } catch (e: Throwable) {
        }
    }
}
