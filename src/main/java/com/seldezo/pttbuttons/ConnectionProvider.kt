/*
 * Supplies the current Connection, which may be null, along with a disconnect call and an integer
 * connection type.
 */
package com.seldezo.pttbuttons

interface ConnectionProvider {
    fun getConnection(): Connection?
    fun disconnect()
    fun getConnectionType(): Int
}
