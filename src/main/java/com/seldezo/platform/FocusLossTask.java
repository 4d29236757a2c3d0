package com.seldezo.platform;

/**
 * Runnable that records loss of audio focus by resetting the owning controller's focus type to 0.
 */
public final class FocusLossTask implements Runnable {
    public final AudioFocusController.FocusChangeListener controller;

    @Override
    public final void run() {
        this.controller.this$0.focusType = 0;
        App.getCoreSettings().logInfo("(AUDIO) lost audio focus");
    }

    public FocusLossTask(AudioFocusController.FocusChangeListener controller) {
        this.controller = controller;
    }

}
