/*
 * Resolves a button to a ConnectionInfo. lookup wraps the result with a failed flag that
 * ButtonRouter turns into ERROR.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.Contact
import com.seldezo.platform.ConnectionInfo

interface ContactFinder {
    class LookupResult(val contact: ConnectionInfo, val failed: Boolean)

    fun findContact(button: Contact, index: Int): ConnectionInfo
    fun resolveContact(button: Contact, index: Int, shouldAct: Boolean): ConnectionInfo
    fun lookup(button: Contact, shouldAct: Boolean, index: Int): LookupResult
}
