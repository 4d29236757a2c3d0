/*
 * Runnable that marks an AudioManagerController as holding no audio focus by zeroing its
 * focusType, then logs the loss.
 */
package com.seldezo.platform;

public final class FocusLossTask implements Runnable {
    public final AudioManagerController controller;

    @Override
    public final void run() {
        this.controller.focusType = 0;
        App.getCoreSettings().logInfo("(AUDIO) lost audio focus");
    }

    public FocusLossTask(AudioManagerController controller) {
        this.controller = controller;
    }

}
