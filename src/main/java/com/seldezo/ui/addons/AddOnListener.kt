/*
 * Callback an add-on invokes, without details, to tell observers to reread it.
 */
package com.seldezo.ui.addons

interface AddOnListener {
    fun onChanged()
}
