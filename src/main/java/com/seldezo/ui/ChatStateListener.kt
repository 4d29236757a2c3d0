/*
 * Relays a HistoryPlayer's events to its owning DetailsHistoryController and posts the resulting
 * UI work to the owner's activity through runOnUiThread. The controller's static helpers take the
 * owner as their first argument. Buffering marks the owner as playing and hands it the item, and
 * stopping clears that flag. Progress and failure refresh the view while an action mode is set or
 * playback is active; otherwise they clear the playing flag and post the pending runnable.
 */
package com.seldezo.ui

import app.history.AbstractItem
import app.history.HistoryPlayer
import com.seldezo.ui.DetailsHistoryController.ActionMode

class ChatStateListener internal constructor(private val owner: DetailsHistoryController) : HistoryPlayer.PlayerListener {
    override fun onStarted(item: AbstractItem?) {
    }

    override fun onBuffered(item: AbstractItem?) {
        DetailsHistoryController.setPlayingAndUpdate(owner, true)
        DetailsHistoryController.playItem(owner, item)
        owner.activity.runOnUiThread(DetailsHistoryController.getPendingRunnable(owner))
    }

    override fun onProgress(item: AbstractItem?) {
        // With no action mode and no active playback, a progress event clears the playing flag
        // just as onStopped does.
        if (DetailsHistoryController.getMode(owner) != ActionMode.NONE || DetailsHistoryController.isPlaybackActive(owner)) {
            DetailsHistoryController.notifyHistoryChanged(owner)
            owner.activity.runOnUiThread(DetailsHistoryController.getUpdateRunnable(owner))
        }
        else {
            DetailsHistoryController.setPlayingAndUpdate(owner, false)
            owner.activity.runOnUiThread(DetailsHistoryController.getPendingRunnable(owner))
        }
    }

    override fun onSeek(item: AbstractItem?, position: Int) {
    }

    override fun onStopped(item: AbstractItem?) {
        DetailsHistoryController.setPlayingAndUpdate(owner, false)
        owner.activity.runOnUiThread(DetailsHistoryController.getPendingRunnable(owner))
    }

    override fun onFailed(item: AbstractItem?) {
        // Unlike onProgress, a failure never calls notifyHistoryChanged before posting the update
        // runnable.
        if (DetailsHistoryController.getMode(owner) != ActionMode.NONE || DetailsHistoryController.isPlaybackActive(owner)) {
            owner.activity.runOnUiThread(DetailsHistoryController.getUpdateRunnable(owner))
        }
        else {
            DetailsHistoryController.setPlayingAndUpdate(owner, false)
            owner.activity.runOnUiThread(DetailsHistoryController.getPendingRunnable(owner))
        }
    }

    override fun onFinished(item: AbstractItem?) {
        // While an action mode is set, finishing posts nothing.
        if (DetailsHistoryController.getMode(owner) == ActionMode.NONE) {
            owner.activity.runOnUiThread(DetailsHistoryController.getPendingRunnable(owner))
        }
    }

}
