package app.roster

import com.seldezo.ui.ItemActions

/**
 * A view bound to a [Contact].
 */
interface UserMenuView : ItemActions {
    /**
     * Typed non-null, so the bound contact exists whenever the view does.
     */
    val roleInfo: Contact
    val isShowing: Boolean
    fun start()
    fun hide()
}
