/*
 * A static holder for a contact picker; assign helper before reading it.
 */
package app.ptt.addressbook

import com.seldezo.ui.AddressBookContactPicker

class UiHelperHolder() {
    lateinit var helper: AddressBookContactPicker

    companion object {
        var instance: UiHelperHolder? = null
    }
}
