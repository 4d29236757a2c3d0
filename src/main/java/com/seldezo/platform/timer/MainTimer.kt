package com.seldezo.platform.timer

import app.device.TaskExecutor
import com.seldezo.platform.App

/**
 * Timers that run in the main activity thread.
 */

class MainTimer : BaseTimer() {

    /**
     * Timer callbacks are delivered through the app's UI runner.
     */
    override fun createRunner(): TaskExecutor = App.getUiRunner()
}
