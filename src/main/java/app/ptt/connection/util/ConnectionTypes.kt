package app.ptt.connection.util

import com.seldezo.pttbuttons.ConnectionProvider

/**
 * The connection type of a button: 4 while its connection is connected, else -1.
 */
fun defaultConnectionType(provider: ConnectionProvider): Int =
    if (provider.getConnection()?.isConnected == true) 4 else -1
