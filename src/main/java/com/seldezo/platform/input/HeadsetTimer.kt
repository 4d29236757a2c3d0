/*
 * Callbacks driven by hook press, release and reset of headset buttons.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.Contact

interface HeadsetTimer {

    fun onHeadsetUp(headset: Contact)
    fun onHeadsetDown(headset: Contact)
    fun reset()
}
