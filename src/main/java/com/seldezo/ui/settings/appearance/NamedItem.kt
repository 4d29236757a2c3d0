/*
 * FileEntry that holds just a name and returns it from toString.
 */
package com.seldezo.ui.settings.appearance

import app.text2.FileEntry

class NamedItem(override val name: String) : FileEntry {
    override val file: String get() = ""

    override fun toString(): String = name
}
