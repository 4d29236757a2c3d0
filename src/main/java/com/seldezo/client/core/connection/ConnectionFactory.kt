/*
 * Creates a connection worker from the offline and server-kick options; the result may be null.
 */
package com.seldezo.client.core.connection

import app.expiry.Worker

interface ConnectionFactory {
    fun createConnection(enableOffline: Boolean, useServerKick: Boolean): Worker?
}
