/*
 * An event carrying no data beyond what the base Event holds.
 */
package com.seldezo.client.core.packet

import app.events.Event

class EmptyEvent : Event(54)
