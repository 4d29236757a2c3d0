/*
 * Three alert choices; only Custom can carry AlertSettings, while Enabled and Disabled hold null.
 */
package com.seldezo.core

sealed class AlertMode(open val alert: AlertSettings? = null) {
    object Enabled : AlertMode()
    object Disabled : AlertMode()
    class Custom(alert: AlertSettings?) : AlertMode(alert)
}
