/*
 * Declares how a PttButton is handled, with cancel and release calls alongside.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.Contact as PttButton

interface ButtonHandler {
    fun handleButton(button: PttButton): Boolean
    fun cancel()
    fun release()
}
