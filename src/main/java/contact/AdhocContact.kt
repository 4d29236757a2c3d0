package contact

import java.util.Locale

object AdhocContact {
    /**
     * True if the contact's name equals the given name, ignoring case; null counts as empty.
     */
    @JvmStatic
    fun isContactNamed(contact: Contact?, name: String?): Boolean {
        val target = contact?.name ?: ""
        val source = name ?: ""
        // Lowercasing with Locale.ROOT keeps results independent of the device language, such as
        // Turkish dotted I.
        return target.lowercase(Locale.ROOT).compareTo(source.lowercase(Locale.ROOT)) == 0
    }

    /**
     * True if both strings are equal ignoring case; null counts as empty.
     */
    @JvmStatic
    fun equalsIgnoreCase(target: String?, source: String?): Boolean {
        val t = target ?: ""
        val s = source ?: ""
        // Same rule as isContactNamed, applied to plain strings.
        return t.lowercase(Locale.ROOT).compareTo(s.lowercase(Locale.ROOT)) == 0
    }
}
