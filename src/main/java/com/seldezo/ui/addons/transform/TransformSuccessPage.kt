/*
 * Provides the success page of the transform flow. The init block binds the subtitle, info text
 * and two buttons to view-model values, highlighting a model-supplied range inside the subtitle
 * and the info text. bind() sets the success icon. It also makes the sign-in button call
 * viewModel.signIn and the close button return to the app's launch activity.
 */
package com.seldezo.ui.addons.transform

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.viewmodel.TextBindings

internal class TransformSuccessPage(
        activity: SeldezoActivityBase,
        view: View,
        model: TransformFlowViewModel
) : TransformPageBase(activity, view, model) {

    init {
        val cs = TextBindings

        // The lambda reads the range's value whenever it runs, rather than capturing one range at
        // binding time.
        cs.bindText(activity, findControl(R.id.page3Subtitle), model.page3Subtitle, null, null)
        { text -> cs.highlightRange(text, model.subscriptionStatusHighlightRange.value) }
        cs.bindText(activity, findControl(R.id.page3Info), model.page3Info, null, null)
        { text -> cs.highlightRange(text, model.addressHighlightRange.value) }
        cs.bindText(activity, findControl(R.id.page3ButtonSignIn), model.page3ButtonSignInText, null,
                model.page3ButtonSignInEnabled)
        cs.bindText(activity, findControl(R.id.page3ButtonClose), model.page3ButtonCloseText, null,
                model.page3ButtonCloseEnabled)
    }

    override fun bind() {
        run {
            val img = findControl<ImageView>(R.id.page3Logo)
            img.setImageDrawable(IconHelper.createIcon("success", IconStyle.GREEN, 0, 0))
        }

        run {
            val button = findControl<Button>(R.id.page3ButtonSignIn)
            button.setOnClickListener {
                viewModel.signIn()
            }
        }

        run {
            val button: Button = findControl(R.id.page3ButtonClose)
            button.setOnClickListener {
                // Without a launch intent, the close button does nothing.
                val intent = AppGlobals.getLaunchIntent()
                // Infix and/or evaluate left to right, so the flags become the old flags with
                // REORDER_TO_FRONT removed and CLEAR_TOP added.
                if (intent != null) {
                    // Bring back the existing activity by clearing everything above it
                    intent.flags = intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT.inv() or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // If the activity has already been collected, nothing is started or finished.
                    val base = activity.get()
                    if (base != null) {
                        base.startActivity(intent)
                        base.finish()
                    }
                }
            }
        }
    }
}
