/*
 * Deferred task that makes the options screen the seek bar's change listener, but only if the
 * screen's content view still exists when it runs.
 */
package com.seldezo.ui;

import android.widget.SeekBar;

public final class SeekBarListenerAttacher implements Runnable {
	public SeekBarListenerAttacher(TalkScreenOptions owner, SeekBar seekBar) {
		this.owner = owner;
		this.seekBar = seekBar;
	}

	@Override
	public final void run() {
		if (owner.contentView != null) {
			seekBar.setOnSeekBarChangeListener(owner);
		}
	}

	public final TalkScreenOptions owner;
	public final SeekBar seekBar;
}
