/*
 * A single operation that resets a component; each implementation decides how.
 */
package com.seldezo.client.core.clientstatus

interface ResetAction {
    fun reset()
}
