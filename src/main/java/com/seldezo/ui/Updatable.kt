/*
 * Single-method contract for objects refreshed on demand, such as LedController.
 */
package com.seldezo.ui

interface Updatable {
    fun update()
}
