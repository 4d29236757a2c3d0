/*
 * An event built from a ButtonSource, with no properties of its own.
 */
package com.seldezo.client.core.packet

import app.events.Event
import com.seldezo.client.core.emergency.ButtonSource

class ButtonEvent(buttonType: ButtonSource) : Event(156)
