/*
 * After a failed report, this closes the activity's dialog and shows a not-sent toast, but only
 * while that dialog still exists.
 */
package com.seldezo.ui

import com.seldezo.platform.AppGlobals

internal class ReportProblemFailureTask(private val activity: ReportProblemActivity): Runnable {
	override fun run() {
		if (!activity.hasDialog()) {
			return
		}
		ReportProblemActivity.closeActivity(activity)
		activity.showToast(AppGlobals.getNetworkFactory().getString("feedback_not_sent"))
	}
}
