/*
 * An event that carries only one enabled flag.
 */
package com.seldezo.client.core.packet

import app.events.Event

class BooleanEvent(val enabled: Boolean) : Event(152)
