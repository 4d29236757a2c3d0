/*
 * An event that carries a single long value.
 */
package com.seldezo.client.core.packet

import app.events.Event

class LongEvent(val value: Long) : Event(151)
