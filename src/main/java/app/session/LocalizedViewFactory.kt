package app.session

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.text2.Strings

/**
 * Puts screen text into inflated views: a TextView whose text or hint is a key of the strings
 * gets that string in its place.
 */
class LocalizedViewFactory private constructor() {

    fun localize(view: View?, strings: Strings?) {
        if (view == null || strings == null) return
        if (view is TextView) {
            translate(view.text, strings)?.let { view.text = it }
            translate(view.hint, strings)?.let { view.hint = it }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                localize(view.getChildAt(i), strings)
            }
        }
    }

    private fun translate(key: CharSequence?, strings: Strings): String? =
        if (key.isNullOrEmpty()) null else strings.getString(key.toString())

    companion object {
        @JvmField
        val instance = LocalizedViewFactory()
    }
}
