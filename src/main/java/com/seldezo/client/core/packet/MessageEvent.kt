/*
 * An event that wraps one incoming message.
 */
package com.seldezo.client.core.packet

import app.events.Event
import com.seldezo.client.core.IncomingMessage

class MessageEvent(val messageInContext: IncomingMessage) : Event(150)
