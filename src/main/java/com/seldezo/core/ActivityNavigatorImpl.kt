package com.seldezo.core

import android.content.Intent
import android.net.Uri
import com.seldezo.platform.App
import com.seldezo.ui.MainActivity
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.SeldezoBaseApplication

/**
 * Navigates through the main screen's launch intent and the screens' finish broadcast. The main
 * screen opens on its current contact, which is its talk screen.
 */
class ActivityNavigatorImpl : ActivityNavigator {
	override fun hideAll() {
		val home = Intent(Intent.ACTION_MAIN)
		home.addCategory(Intent.CATEGORY_HOME)
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		SeldezoBaseApplication.startActivitySafely(App.appContext, home)
	}

	override fun openMainActivity(talk: Boolean, clearTop: Boolean) {
		start(clearTop, true)
	}

	/**
	 * A stopped main screen (kept as current until onDestroy) is started to the front: deliverIntent
	 * would only hand it the intent.
	 */
	override fun bringToFront(talk: Boolean, clearTop: Boolean) {
		start(clearTop, MainActivity.getCurrent()?.isStarted() != false)
	}

	/** Starts the launch intent, or hands it to the current main screen where deliver allows it and one takes it. */
	private fun start(clearTop: Boolean, deliver: Boolean) {
		val intent = createIntent()
		if (clearTop) {
			intent.flags = (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT.inv()) or Intent.FLAG_ACTIVITY_CLEAR_TOP
		}
		if (!deliver || !MainActivity.deliverIntent(intent)) {
			SeldezoBaseApplication.startActivitySafely(App.appContext, intent)
		}
	}

	override fun showTalkScreen(talk: Boolean, clearTop: Boolean) {
		openMainActivity(talk, clearTop)
	}

	/** No screen of the app is started (the tracker's visible flag tells of the main screen's talk page). */
	override fun isMinimized(): Boolean = App.activityTracker.startedCount == 0

	override fun isBaseActivityReady(): Boolean = MainActivity.getCurrent() != null

	override fun exit() {
		App.appContext.sendBroadcast(Intent(SeldezoActivityBase.getFinishAction()))
		hideAll()
	}

	override fun createIntent(): Intent = App.launchIntent ?: SeldezoBaseApplication.createLaunchIntent()

	override fun supportIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(App.clientListener.descriptionText))
}
