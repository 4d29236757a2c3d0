/*
 * Shows a get-started task list from TransformGetStartedViewModel, with the title, subtitle and
 * skip button bound to it. When launched with EXTRA_AUTOMATIC, back and up are ignored, home-up is
 * hidden and toolbar progress is shown. In that mode the screen can only be left when the model
 * reports it has finished. On finish it opens the main intent as the top activity and finishes
 * itself.
 */
package com.seldezo.ui.addons.transform

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.R
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.viewmodel.TextBindings

class TransformAdminSetupActivity : SeldezoActivity() {

	private lateinit var model: TransformGetStartedViewModel
	/**
	 * Read from the intent in onCreate before the view model factory receives it.
	 */
	private var isAutoLaunchFromWorkflow = false

	override fun showHomeUp() {
		this.setHomeAsUp(!this.isAutoLaunchFromWorkflow)
		this.setToolbarProgress(this.isAutoLaunchFromWorkflow)
	}

	override fun onBackPressed() {
		if (!this.isAutoLaunchFromWorkflow) {
			super.onBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		this.setContentView(R.layout.activity_transform_admin_setup)
		this.isAutoLaunchFromWorkflow = this.intent.getBooleanExtra("com.lanrinex.pocid.extra.EXTRA_AUTOMATIC", false)
		this.model = ViewModelProvider(
			this.viewModelStore,
			TransformViewModelFactory(this, this.isAutoLaunchFromWorkflow, this)).get(
			TransformGetStartedViewModel::class.java)
		val recycler = this.findViewById<RecyclerView>(R.id.recycler)
		// Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
		recycler.setLayoutManager(LinearLayoutManager(this, 1, false))
		recycler.setAdapter(TransformTaskAdapter(this.model.tasks, this))
		this.model.title.observe(this) { this.title = this.model.title.value }
		TextBindings.bindText(this, this.findViewById<View>(R.id.subtitle), this.model.subtitle)
		val skipButton = this.findViewById<Button>(R.id.skip_button)
		TextBindings.bindText(this, skipButton, this.model.buttonText, this.model.directLive, this.model.directLive)
		// Skip is shown only when directLive is exactly true; null hides it. The check runs once
		// at creation. 8 is View.GONE and 0 is View.VISIBLE.
		val hideSkip = this.model.directLive.value != true
		if (skipButton.getVisibility() != 8 && hideSkip) {
			skipButton.setVisibility(8)
		} else if (skipButton.getVisibility() != 0 && !hideSkip) {
			skipButton.setVisibility(0)
		}

		skipButton.setOnClickListener { this.model.finishGetStarted() }
		this.model.finished.observe(this) { done ->
			if (done) {
				// With no main intent, the activity stays open after finishing.
				val intent = AppGlobals.getMainIntent()
				if (intent != null) {
					// Drop FLAG_ACTIVITY_REORDER_TO_FRONT, add FLAG_ACTIVITY_CLEAR_TOP
					intent.setFlags(intent.getFlags() and 131072.inv() or 67108864)
					this.startActivity(intent)
					this.finish()
				}
			}
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		if (!this.isAutoLaunchFromWorkflow) {
			this.finish()
		}
		return true
	}

	companion object {
		val DEFAULT_PAGE = 0

		/**
		 * Throws if called before onCreate has set the model.
		 */
		internal fun getModel(client: TransformAdminSetupActivity): TransformGetStartedViewModel {
			return client.model
		}
	}
}
