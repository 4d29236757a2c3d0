package com.seldezo.plugins

import android.view.Menu
import android.view.MenuItem

/** Interface for providing menu items  */
interface PlugInMenuHandler {
    /** Called when a menu item is selected  */
    fun onMenuItemSelected(item: MenuItem): Boolean

    /** Called when menu items need to be displayed  */
    fun onCreateMenu(menu: Menu)
}
