package com.seldezo.client.core

import com.seldezo.core.ServerAddress

/**
 * The server array may be null, and so may its entries.
 */
interface ServerSettings {
    fun getServers(): Array<ServerAddress>?
    fun setServers(servers: Array<ServerAddress>?)
    var server: String?
}
