/*
 * On any setting change, posts a runnable to the owner's UI thread that clears the owner's history
 * listener by setting it to null.
 */
package com.seldezo.ui

import settings.SettingObserver

class RunOnUiCallback internal constructor(private val owner: DetailsHistoryController) :
    SettingObserver {

    override fun onChanged() {
        owner.activity.runOnUiThread(ResetRunnable(owner))
    }

    private class ResetRunnable(private val owner: DetailsHistoryController) : Runnable {
        override fun run() {
            DetailsHistoryController.setHistoryListener(owner, null)
        }
    }
}
