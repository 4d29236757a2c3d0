/*
 * Returns the current client's contacts on each call, or null when no client is set.
 */
package com.seldezo.platform

import app.roster.ContactList

object ClientConfigProvider : Function0<ContactList?> {
  override operator fun invoke(): ContactList? {
    val client = App.client
    return if (client != null) client.getContacts() else null
  }
}
