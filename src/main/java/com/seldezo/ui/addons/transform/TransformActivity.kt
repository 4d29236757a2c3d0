/*
 * Runs a four-page flow in a ViewFlipper, driven by a TransformFlowViewModel. onCreate builds the
 * model, binds the layout, creates one page per flipper child by index, binds every page, and
 * observes five LiveData streams. showPage marks only the requested page active and flips to it,
 * fading only while the activity is resumed. Back and up go to the model first; the activity pops
 * or finishes only when handleBack returns false.
 */
package com.seldezo.ui.addons.transform

import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivityTransformBinding
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.ViewFlipper
import com.seldezo.ui.SeldezoActivity

class TransformActivity : SeldezoActivity() {

	/**
	 * Set in onCreate; back, up or getModel called before then would throw.
	 */
	private lateinit var model: TransformFlowViewModel
	private lateinit var pages: Array<TransformPageBase>

	override fun onBackPressed() {
		if (!model.handleBack()) {
			super.onBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val model = ViewModelProvider(this.viewModelStore, TransformFlowViewModel.Factory(this))
			.get(TransformFlowViewModel::class.java)
		val binding = DataBindingUtil.setContentView<ActivityTransformBinding>(this, R.layout.activity_transform)
		binding.setModel(model)
		this.model = model
		// Each array index equals its flipper child index. requireNoNulls throws if a slot is left
		// unset and turns the array into non-null pages.
		pages = arrayOfNulls<TransformPageBase>(4).apply {
			set(DEFAULT_PAGE, TransformGetStartedPage(this@TransformActivity, findViewById<ViewFlipper>(ViewIds.flipper).getChildAt(DEFAULT_PAGE), this@TransformActivity.model))
			set(1, AccountFormPage(this@TransformActivity, findViewById<ViewFlipper>(ViewIds.flipper).getChildAt(1), this@TransformActivity.model))
			set(2, TransformPage(this@TransformActivity, findViewById<ViewFlipper>(ViewIds.flipper).getChildAt(2), this@TransformActivity.model))
			set(3, TransformSuccessPage(this@TransformActivity, findViewById<ViewFlipper>(ViewIds.flipper).getChildAt(3), this@TransformActivity.model))
		}.requireNoNulls()
		for (page in pages) {
			page.bind()
		}

		this.model.titleLive().observe(this, TitleObserver(this))
		this.model.progressLive().observe(this, ProgressObserver(this))
		this.model.finishLive().observe(this, FinishObserver(this))
		this.model.errorLive().observe(this, ErrorMessageObserver(this))
		this.model.busyLive().observe(this, BusyObserver(this))
	}

	override fun onDestroy() {
		super.onDestroy()
		// Every page is deactivated on destroy, whichever one was shown.
		for (page in pages) {
			page.setActive(false)
		}
	}

	override fun onPause() {
		super.onPause()
		// Every page is notified on each pause. The keyboard is hidden only when the activity is
		// finishing.
		for (page in pages) {
			page.onAttached()
		}

		if (this.isFinishing) {
			KeyboardUtils.hideKeyboard(this)
		}
	}

	override fun onResume() {
		super.onResume()
		for (page in pages) {
			page.onDetached()
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		if (!model.handleBack()) {
			finish()
		}

		// Always true, so up is never handled further, even when the model consumed it.
		return true
	}

	companion object {
		const val DEFAULT_PAGE = 0

		fun getModel(activity: TransformActivity): TransformFlowViewModel {
			return activity.model
		}

		fun showPage(activity: TransformActivity, page: Int) {
			var animationOut: Animation? = null
			// A page outside 0..3 leaves every page inactive.
			for (i in activity.pages.indices) {
				activity.pages[i].setActive(i == page)
			}

			// If the page is already shown, only the active flags change.
			if (activity.findViewById<ViewFlipper>(ViewIds.flipper).displayedChild != page) {
				activity.findViewById<ViewFlipper>(ViewIds.flipper).inAnimation =
					if (activity.isResumed()) {
						AnimationUtils.loadAnimation(activity, R.anim.ani_in_fade).also {
							it.duration = 200L
							// The incoming fade waits 200 ms, the outgoing fade's duration, so the
							// two fades never overlap. When the activity is not resumed, both
							// animations are null and the switch is instant.
							it.setStartOffset(it.duration)
						}
					} else {
						null
					}
				val outFlipper = activity.findViewById<ViewFlipper>(ViewIds.flipper)
				if (activity.isResumed()) {
					animationOut = AnimationUtils.loadAnimation(activity, R.anim.ani_out_fade).also {
						it.duration = 200L
					}
				}

				outFlipper.outAnimation = animationOut
				activity.findViewById<ViewFlipper>(ViewIds.flipper).displayedChild = page
			}
		}
	}
}
