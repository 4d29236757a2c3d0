/*
 * Shows a one-row popup holding a delete icon and the given text. Picking that row asks the file
 * item view model to confirm deletion.
 */
package com.seldezo.ui.settings.notifications

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.ui.MenuDialog

class CustomSoundMenuItem(val text: CharSequence?, val listener: FileItemViewModel?) : MenuDialog(true, true) {

    override fun getItemCount(): Int {
        return 1
    }

    override fun bindItem(view: View?, position: Int) {
        val image = view?.findViewById<ImageView>(R.id.info_icon)
        val textView = view?.findViewById<TextView>(R.id.name_text)
        // If the row view has no text view, both the icon and the text binding are skipped.
        if (textView == null) return

        IconHelper.IconFactory.setIcon(image, "ic_delete")
        textView.text = text
    }

    /**
     * The position is ignored because getItemCount always reports exactly one row.
     */
    override fun onItemSelected(view: View?, position: Int) {
        listener?.confirmDelete()
    }
}
