package app.device

import app.text.TextBuilders
import java.util.Locale

object StringHelpers {
    /**
     * Null counts as "". Both sides are lowercased with Locale.ROOT, so the order does not depend
     * on the device locale.
     */
    @JvmStatic
    fun compareIgnoreCase(first: String?, second: String?): Int {
        val lowerCase1: String =
            TextBuilders.toLowerLocale(
                Locale.ROOT,
                "ROOT",
                first ?: "",
                Locale.ROOT,
                "(this as java.lang.String).toLowerCase(locale)"
            )
        val lowerCase2 = (second ?: "").lowercase(Locale.ROOT)
        return lowerCase1.compareTo(lowerCase2)
    }

    @JvmStatic
    fun nullToEmpty(text: String?): String {
        return text ?: ""
    }

    @JvmStatic
    fun joinBytesToString(arrays: Array<ByteArray>?): String? {
        val joined: ByteArray?
        if (arrays == null) {
            return null
        }
        joined = ByteArrays.concatByteArrays(arrays)
        // Bytes are decoded with the platform default charset.
        return if (joined == null) null else String(joined)
    }

    @JvmStatic
    fun isNullOrEmpty(charSequence: CharSequence?): Boolean {
        return charSequence == null || charSequence.length == 0
    }

    @JvmStatic
    fun toUtf8Bytes(text: String): ByteArray {
        return text.toByteArray(kotlin.text.Charsets.UTF_8)
    }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean {
        return EmailValidator.checkEmailFormat(email)
    }

    object EmailValidator {
        fun checkEmailFormat(email: String?): Boolean {
            if (email == null) {
                return false
            }
            val atIndex = email.indexOf('@')
            // Needs exactly one '@' that is not the first character: "@b" and "a@b@c" both fail.
            if (atIndex < 1 || email.indexOf('@', atIndex + 1) > 0) {
                return false
            }
            if (email.subSequence(0, atIndex).trim().isEmpty()) {
                return false
            }
            // The trimmed domain must be non-empty and must not start or end with '.': "a@b"
            // passes, while "a@.b" and "a@ b." fail.
            val domainPart = email.subSequence(atIndex + 1, email.length)
            val domain = domainPart.trim()
            return domain.isNotEmpty() &&
                !domain.startsWith('.') &&
                !domain.endsWith('.')
        }
    }
}
