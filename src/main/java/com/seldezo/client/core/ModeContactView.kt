/*
 * View contract for showing a nullable mode name and contact, or clearing both.
 */
package com.seldezo.client.core

import contact.Contact

interface ModeContactView {
    fun setMode(modeName: CharSequence?)
    fun setContact(contact: Contact?)
    fun clear()
}
