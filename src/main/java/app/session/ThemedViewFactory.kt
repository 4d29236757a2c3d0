package app.session

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.text2.Strings
import com.seldezo.core.ViewFactory

/**
 * Inflates a layout in the context's theme and localizes its text.
 */
object ThemedViewFactory : ViewFactory {
    @JvmField
    val instance: ThemedViewFactory = this

    override fun inflate(context: Context, strings: Strings?, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): View? {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, attachToParent)
        LocalizedViewFactory.instance.localize(view, strings)
        return view
    }
}
