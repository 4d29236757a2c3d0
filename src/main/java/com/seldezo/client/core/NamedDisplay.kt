/*
 * Labeled wrapper whose display name is the given string, which may be null.
 */
package com.seldezo.client.core

import com.seldezo.core.Labeled

class NamedDisplay(private val name: String?) : Labeled {
    override fun getDisplayName(): CharSequence? = name
}
