package app.roster

import com.seldezo.ui.ItemActions

/**
 * A view bound to a [Contact].
 */
interface UserMenuView : ItemActions {
    fun getRoleInfo(): Contact?
    fun isShowing(): Boolean
    fun isRestricted(): Boolean
    fun start()
    fun hide()
}
