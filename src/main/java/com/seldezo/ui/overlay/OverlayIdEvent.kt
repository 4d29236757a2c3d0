/*
 * An event that carries one overlay id string under a fixed code.
 */
package com.seldezo.ui.overlay

import app.events.Event

class OverlayIdEvent(val id: String) : Event(171)
