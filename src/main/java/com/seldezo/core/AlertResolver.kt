/*
 * Resolves items to an AlertMode; getAlertSettings defaults to that mode's alert.
 */
package com.seldezo.core

interface AlertResolver<T> {

    fun count(): Int

    fun getAlertMode(item: T): AlertMode

    fun getAlertSettings(item: T): AlertSettings? = getAlertMode(item).alert
}
