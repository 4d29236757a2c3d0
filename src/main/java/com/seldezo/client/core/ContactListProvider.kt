package com.seldezo.client.core

import app.roster.Contact

/**
 * Supplies a single Contact on demand, typed as non-null.
 */
interface ContactListProvider {
    fun get(): Contact
}
