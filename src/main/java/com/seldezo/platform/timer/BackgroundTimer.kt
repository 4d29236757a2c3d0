package com.seldezo.platform.timer

import app.device.TaskExecutor
import com.seldezo.platform.TimerManager

/**
 * Timers that run in a separate thread.
 */

class BackgroundTimer : BaseTimer() {

    /**
     * Each schedule takes the shared background runner from TimerManager.
     */
    override fun createRunner(): TaskExecutor = TimerManager.get().backgroundRunner
}
