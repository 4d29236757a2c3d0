package com.seldezo.client.core

import com.seldezo.core.Labeled
import common.ui.labels.ext.labeledId

/**
 * Labeled wrapper whose display name is the given name, possibly null.
 */
class NamedDisplay(private val name: String?) : Labeled {
    override val id: String get() = this.labeledId()
    override val displayName: CharSequence? get() = name
}
