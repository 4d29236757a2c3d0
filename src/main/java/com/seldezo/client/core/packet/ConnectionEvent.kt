/*
 * An event built from optional connection info, with no properties of its own.
 */
package com.seldezo.client.core.packet

import app.events.Event
import com.seldezo.platform.ConnectionInfo
class ConnectionEvent(source: ConnectionInfo?) : Event(142)
