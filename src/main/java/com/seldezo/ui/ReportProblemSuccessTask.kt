/*
 * After a successful report, this closes the dialog, shows a sent message and finishes the
 * activity. It does nothing once the dialog is gone.
 */
package com.seldezo.ui

import com.seldezo.platform.AppGlobals

internal class ReportProblemSuccessTask(private val activity: ReportProblemActivity): Runnable {
	override fun run() {
		if (!activity.hasDialog()) {
			return
		}
		ReportProblemActivity.closeActivity(activity)
		val networkFactory = AppGlobals.getNetworkFactory()
		Svc.showMessage(networkFactory.getString("feedback_sent"), null)
		activity.finish()
	}
}
