/*
 * An item that has a key, a name and a subtitle.
 */
package app.ptt.addressbook

interface NamedItem {
    fun getKey(): String
    fun getName(): String
    fun getSubtitle(): String
}
