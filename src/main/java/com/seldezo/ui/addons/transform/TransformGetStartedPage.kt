package com.seldezo.ui.addons.transform

import android.view.View
import com.seldezo.ui.SeldezoActivityBase

/**
 * First page of the transform flow (flipper child 0). It holds no controls of its own: once bound
 * it hands on to the account form, as the model's continue does from page 0, and going back to
 * it from the form leaves the flow.
 */
internal class TransformGetStartedPage(
        activity: SeldezoActivityBase,
        view: View,
        model: TransformFlowViewModel
) : TransformPageBase(activity, view, model) {

    private var continued = false

    init {
        model.pageIndex.observe(activity) { page ->
            if (page == TransformActivity.DEFAULT_PAGE && continued) {
                activityRef.get()?.finish()
            }
        }
    }

    override fun bind() {
        continued = true
        if ((viewModel.pageIndex.value ?: 0) == TransformActivity.DEFAULT_PAGE) {
            viewModel.onContinue()
        }
    }
}
