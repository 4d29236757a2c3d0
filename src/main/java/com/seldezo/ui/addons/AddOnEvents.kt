/*
 * Callbacks an environment delivers to its registered add-on: reset, refresh and raw events.
 */
package com.seldezo.ui.addons

import app.events.Event

interface AddOnEvents {
    fun onReset();
    fun onRefresh();
    fun onEvent(event: Event);
}
