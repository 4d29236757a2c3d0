/*
 * Callback that takes a single Contact through accept.
 */
package app.chat.item

import app.roster.Contact

interface ContactHandler {
    fun accept(contact: Contact)
}
