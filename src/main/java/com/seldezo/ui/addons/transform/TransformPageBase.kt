/*
 * Serves as the base for transform-flow pages, holding the page's root view, the shared view model
 * and a soft reference to the hosting activity. Subclasses wire their controls in bind() through
 * findControl. setActive hides the keyboard when the page gains or loses the active state. setBusy
 * disables the root view and shows a progress dialog whose text comes from getProgressMessage, and
 * updateProgressMessage pushes a changed message into that dialog.
 */
package com.seldezo.ui.addons.transform

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.ProgressDialogController
import com.seldezo.ui.SeldezoActivityBase
import java.lang.ref.SoftReference

internal abstract class TransformPageBase(
        activity: SeldezoActivityBase,
        private val view: View,
        protected val model: TransformFlowViewModel
) {
    /**
     * A soft reference, so get() may return null once the activity is collected; every use must
     * check for that.
     */
    protected val activityRef: SoftReference<SeldezoActivityBase> = SoftReference(activity)
    private var active: Boolean = false
    private var progressOverlay: ProgressDialogController? = null

    val isActive: Boolean
        get() = active

    protected val activity: SoftReference<SeldezoActivityBase>
        get() = activityRef

    protected open fun getProgressMessage(): String? = ""

    protected val viewModel: TransformFlowViewModel get() = model

    abstract fun bind()

    /**
     * The type argument is unchecked; if it does not match the real view, a ClassCastException
     * appears where the result is used.
     */
    protected fun <TControl : View?> findControl(id: Int): TControl = view.findViewById(id)

    protected open fun scheduleKeyboardHide() {
            // Runs 300 ms later on the UI runner, so it acts on whichever view holds focus at that
            // moment, and only if that view is an EditText.
            AppGlobals.getUiRunner().postDelayed({
            val focusView = view.findFocus()
            if (focusView is EditText) {
                KeyboardUtils.hideKeyboard(focusView)
            }
        }, 300)
    }

    open fun onAttached() { }

    open fun onDetached() { }

    fun setActive(value: Boolean) {
        // Only a real change does keyboard work; repeating the current value is a no-op.
        if (active != value) {
            active = value

            if (value) {
                scheduleKeyboardHide()
            } else {
                val context = view.context
                // If the context is not an Activity, null is what reaches hideKeyboardForActivity.
                val activity = context as? Activity
                KeyboardUtils.hideKeyboardForActivity(activity)
            }
        }
    }

    protected fun setBusy(busy: Boolean) {
        val root: View = view
        root.isEnabled = !busy

        if (busy) {
            var overlay = progressOverlay
            // An existing overlay is kept; a new dialog is created only when none exists and the
            // activity is still reachable. If the activity is gone, the root stays disabled with
            // no dialog.
            if (progressOverlay ?: run {
                val base = activityRef.get()
                if (base != null) {
                    val controller = ProgressDialogController()
                    controller.createDialog(base, getProgressMessage())
                    overlay = controller
                    overlay
                } else {
                    null
                }
            } != null) {
                progressOverlay = overlay
            }
        } else {
            // Dropping the reference makes the next setBusy(true) build a new dialog.
            progressOverlay?.dismissAndClear()
            progressOverlay = null
        }
    }

    protected fun updateProgressMessage() {
        // Does nothing while no overlay is showing.
        val progressOverlay = progressOverlay
        progressOverlay?.setMessage(getProgressMessage())
    }
}
