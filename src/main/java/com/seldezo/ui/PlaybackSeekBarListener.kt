/*
 * Keeps a seek bar in step with the owner's playback. While it is dragged, the time label shows
 * the thumb position; on release the player seeks there. With no action mode the history player is
 * used, otherwise the action player.
 */
package com.seldezo.ui

import android.widget.SeekBar
import app.device.Clock

class PlaybackSeekBarListener internal constructor(private val owner: DetailsHistoryController) : SeekBar.OnSeekBarChangeListener {

	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		if (DetailsHistoryController.isPlaybackBarShown(owner) && DetailsHistoryController.getPlaybackTimeView(owner) != null) {
			val player = if (DetailsHistoryController.getActionMode(owner) == DetailsHistoryController.ActionMode.NONE) DetailsHistoryController.getHistoryPlayer(owner) else DetailsHistoryController.getActionPlayer(owner)
			if (player?.isPlaying() == true) {
				// Progress is measured in thousandths of the duration
				DetailsHistoryController.getPlaybackTimeView(owner)?.text = Clock.formatDuration(((progress.toLong() * player.getLength()) / 1000).toInt(), true)
				val tv = DetailsHistoryController.getPlaybackTimeView(owner)
				tv?.isSelected = true
			}
		}
	}

	override fun onStartTrackingTouch(seekBar: SeekBar) {
		DetailsHistoryController.setTrackingTouch(owner, true)
	}

	override fun onStopTrackingTouch(seekBar: SeekBar) {
		if (!DetailsHistoryController.isReleased(owner)) {
			val player = if (DetailsHistoryController.getActionMode(owner) == DetailsHistoryController.ActionMode.NONE) DetailsHistoryController.getHistoryPlayer(owner) else DetailsHistoryController.getActionPlayer(owner)
			if (player?.isPlaying() == true) {
				// For example, progress 250 on a 40000 length seeks to 10000.
				player.seekTo(((seekBar.progress.toLong() * player.getLength()) / 1000).toInt())
			}
		}
		// These run even when the owner is released or nothing is playing.
		DetailsHistoryController.setTrackingTouch(owner, false)
		DetailsHistoryController.refreshPlayback(owner)
	}
}
